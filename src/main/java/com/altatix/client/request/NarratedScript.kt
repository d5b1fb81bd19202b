/*
 * A narrated demo: its title and its scenes, in list order.
 */
package com.altatix.client.request

data class NarratedScript(val title: String, val scenes: List<NarratedScene>)
