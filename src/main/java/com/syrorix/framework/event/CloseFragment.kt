/*
 * Field-less marker event; as a plain class, its equality is by identity.
 */
package com.syrorix.framework.event

class CloseFragment
