/*
 * Source of the bytes received since the previous read, which TrafficTracker turns into a rate.
 */
package com.syrorix.framework.traffic

interface TrafficReader {
  fun read(): Long
}
