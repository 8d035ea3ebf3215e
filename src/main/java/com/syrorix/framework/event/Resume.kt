/*
 * Stateless marker class with no fields; only its type carries meaning.
 */
package com.syrorix.framework.event

class Resume
