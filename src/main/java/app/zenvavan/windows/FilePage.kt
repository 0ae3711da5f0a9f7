/*
 * Bundles a list of phone files with a boolean flag; holds no logic.
 */
package app.zenvavan.windows

class FilePage(val items: List<PhoneFile>, val more: Boolean)
