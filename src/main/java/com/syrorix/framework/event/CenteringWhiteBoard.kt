/*
 * Declares an empty class whose instances carry no data at all.
 */
package com.syrorix.framework.event

class CenteringWhiteBoard
