/*
 * Stateless marker class; an instance carries no data, only its type.
 */
package com.syrorix.framework.event

class Reconnect
