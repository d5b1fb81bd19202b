package app.demo

interface Provider {

	class ProviderWrapper(private val delegate: BrowserManager) : Provider

	companion object ProviderHolder {
		val provider: Provider = object : Provider {}
	}

}
