/*
 * Builds a map from lowercased header names to their values in order of appearance, so repeated
 * names collect several values. Lines without a colon are skipped, and reading stops at the first
 * "" from MimeReader. For example, "Content-Type: text/html" is stored under "content-type" as
 * "text/html".
 */
package capt

import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun readMimeHeaders(r:InputStream):Map<String,ArrayList<String>>{
    val m = HashMap<String,ArrayList<String>>()
    val reader = MimeReader(r)
    while(true){
        val line=reader.readContinuedLine()
        System.out.printf("read one header line. %s\n", line)
        if(line==""){
            break
        }
        val i = line.indexOf(':')
        if (i == -1){
            continue
        }
        val key=line.substring(0,i).trim().toLowerCase()
        val value= line.substring(i + 1).trimStart()
        if (m.containsKey(key)){
            m[key]?.add(value)
        }
        else{
            val arr=ArrayList<String>()
            arr.add(value)
            m[key] = arr
        }
    }
    return m
}
