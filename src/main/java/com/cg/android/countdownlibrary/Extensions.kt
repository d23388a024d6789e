/*
 * Adds a ViewGroup extension that inflates a layout with that group as parent, unattached by
 * default.
 */
package com.cg.android.countdownlibrary

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
