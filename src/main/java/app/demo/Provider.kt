/*
 * Provider interface whose FACTORY companion hands out one shared empty implementation.
 */
package app.demo

interface Provider {

	class ProviderWrapper(private val delegate: BrowserManager) : Provider

	companion object FACTORY {
		private val provider: Provider = object : Provider {}

		fun create(): Provider = provider
	}

}
