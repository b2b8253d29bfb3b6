/*
 * Stand-in for the Ghostly web backend: the program that runs it. Takes the port as its one
 * argument (default 8080), serves on 127.0.0.1 with the seed price list and two demo accounts
 * (both with no money, one with two-step protection, which no client call can turn on), prints
 * the base URL and the demo logins, and runs until killed. It reads no settings.
 */
package app.ghostly.stubs

/** Starts the backend replacement on the port given as the first argument (default 8080). */
fun main(args: Array<String>) {
    val backend = Backend(args.firstOrNull()?.toInt() ?: 8080).start()
    backend.addAccount("demo", "demo12345")
    backend.addAccount("guard", "guard12345", totpSecret = DEMO_TOTP)
    println(backend.baseUrl)
    println("demo / demo12345; guard / guard12345 (TOTP secret $DEMO_TOTP)")
    Thread.currentThread().join()
}

/** Base32 TOTP secret of the demo account "guard". */
const val DEMO_TOTP = "JBSWY3DPEHPK3PXP"
