/*
 * How a capture ended: it succeeded, failed or was cancelled.
 */
package com.altatix.client.response

enum class DemoCaptureStatus { SUCCEEDED, FAILED, CANCELLED }
