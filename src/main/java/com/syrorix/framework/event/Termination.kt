/*
 * Signals the end of a session as finished, received or error. Each factory sets one flag and
 * leaves the others false, and Confirm posts a finish termination on the bus.
 */
package com.syrorix.framework.event

import com.syrorix.framework.FaceHubBus

class Termination(val finish:Boolean = false,
                  val received:Boolean = false,
                  val error:Boolean = false){

    companion object {
        fun finish() : Termination{
            return Termination(finish = true)
        }
        fun received() : Termination{
            return Termination(received = true)
        }
        fun error() : Termination{
            return Termination(error = true)
        }
    }

    class Confirm(){
        fun terminate(){
            FaceHubBus.post(finish())
        }
    }

}
