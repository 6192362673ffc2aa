/*
 * Exception carrying only a message, thrown by HubClient.call for every failed request.
 */
package app.shelf.files

class VaultError(message: String) : Exception(message)
