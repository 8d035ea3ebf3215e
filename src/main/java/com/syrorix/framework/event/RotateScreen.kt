/*
 * Carries a nullable Configuration, so receivers must handle the null case.
 */
package com.syrorix.framework.event

import android.content.res.Configuration

class RotateScreen(val config: Configuration?)
