// Stand-in server paths: see StubServer.kt.
package stub.server

internal fun StubServer.installPointsServer() {
}
