package app.shelf.files

import java.io.IOException

/** Ошибка обмена с сервером, с необязательным отпечатком. */
class DavException(message: String, val fingerprint: String? = null) : IOException(message)
