package app.demo

/** Lets AWT draw into images on a machine without a display. */
object AwtSetup {
    fun prepare() {
        System.setProperty("java.awt.headless", "true")
    }
}
