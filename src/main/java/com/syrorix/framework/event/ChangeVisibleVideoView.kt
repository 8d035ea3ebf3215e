/*
 * Immutable event carrying one boolean, with data-class equality and copy.
 */
package com.syrorix.framework.event

data class ChangeVisibleVideoView(val visible: Boolean)
