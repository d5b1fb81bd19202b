package com.altatix.client.request

/** Something that must run before a demo is recorded: how to start it, where, and the address that answers once it is ready. */
data class DemoNeed(val name: String, val command: String, val cwd: String = "", val ready: String)
