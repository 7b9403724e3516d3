/*
 * Gson fills these from the portal reply; omitted fields stay empty strings.
 */
package cn.belderia.scip.http

class VersionInfoResult {
    var version: String = ""
    var build: String = ""
    var name : String = ""
    var desc : String = ""
    var url : String = ""
    var md5 : String = ""
    var size : String = ""
}
