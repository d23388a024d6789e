/*
 * The address header row of the nearby list, holding one address string.
 */
package com.cg.android.countdownlibrary.models2

class CountdownLocationAddressModel : CountdownLocationListDataInterface {
    var address = ""
}
