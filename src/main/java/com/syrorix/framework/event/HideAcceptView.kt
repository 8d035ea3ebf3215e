/*
 * Event class with no fields, so only its type carries meaning.
 */
package com.syrorix.framework.event

class HideAcceptView
