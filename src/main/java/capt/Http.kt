/*
 * Rebuilds HTTP messages from a two-direction capture and writes each one to a V1Writer as
 * sections. httpDecoder wraps both directions, then asks the capture which direction comes next
 * and parses one whole message from that stream per turn. httpParser reads the start line and
 * header block, writes them unchanged as one raw section, and picks a body length from the method
 * or status code and the length and encoding headers. It then writes the body as a raw section
 * with an optional pretty section chosen by content type or by heuristics, and writes any chunked
 * trailer last. Every section runs in the order begin, data begin, data, data end, end.
 */
package capt

import app.grayshirts.firewall.inputstream.ChunkedInputStream
import app.grayshirts.firewall.inputstream.ContentLengthInputStream

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.util.zip.GZIPInputStream

/**
 * Returns the body length of a request, or -1 when the body runs to the end of the stream. HEAD
 * always gives 0, and chunked wins over any Content-Length. A Content-Length that does not parse,
 * such as "abc", gives -1. A GET with neither header gives 0, while a POST with neither gives -1.
 */
fun fixRequestLength(method:String, contentLength:String, transferEncoding:String):Int{
    if(method=="HEAD"){
        return 0
    }
    if(transferEncoding=="chunked"){
        return -1
    }
    if(contentLength != ""){
        try{
            return Integer.parseInt(contentLength)
        }
        catch(e:Exception){
            return -1
        }
    }
    if(method=="GET"){
        return 0
    }
    return -1
}

fun fixResponseLength(code:Int, contentLength:String, transferEncoding:String):Int{
    // 1xx, 204 and 304 responses have no body, whatever their headers say. An unparsable status
    // line gives a code of -1, and -1/100 is 0 in integer division, so it is not taken as 1xx.
    if(code==304 || code/100 == 1 || code==204){
        return 0
    }
    if (transferEncoding == "chunked"){
        return -1
    }
    if (contentLength != ""){
        try{
            return Integer.parseInt(contentLength)
        }
        catch(e:Exception){
            return -1
        }
    }
    return -1
}


/**
 * Keys must be lowercase, because readMimeHeaders lowercases names. A missing or empty entry gives
 * "", which the length functions treat as an absent header.
 */
fun getFirstHeader(key:String, headers:Map<String, ArrayList<String>>):String{
    val arr = headers[key]
    if (arr!=null && arr.size != 0){
        return arr[0]
    }
    else{
        return ""
    }
}

@Throws(IOException::class)
fun httpDecoder(file: RandomAccessFile, writer: V1Writer, heuristic:Boolean ){
    // The wrappers are stored back on the reader's direction objects, so each direction has one
    // buffered stream that keeps its position across messages.
    var balance = CaptBalanceReader(file)
    val a2s = CountBufferedInputStream(balance.a2s)
    balance.a2s.countBufferedInputStream = a2s
    val s2a = CountBufferedInputStream(balance.s2a)
    balance.s2a.countBufferedInputStream = s2a
    // Each pass parses exactly one message. Any direction byte other than -1 or server-to-app is
    // read as app-to-server and parsed as a request.
    while(true){
        var dir = balance.nextDir
        // -1 marks the end of the capture
        if(dir == (-1).toByte()) {
            break
        }
        else if (dir == DIRECTION_SERVER2APP) {
            httpParser(s2a, false, writer, heuristic)
        }
        else {
            httpParser(a2s, true, writer, heuristic)
        }
    }
}

@Throws(IOException::class)
fun httpParser(rb:InputStream, readingRequest:Boolean, writer: V1Writer, heuristic:Boolean){
    // A null start line means the direction had no bytes left, so nothing is written for it.
    val statusLine = readLine(rb)
    if(statusLine==null){
        System.out.printf("statusLine null\n")
        return
    }
    System.out.printf("statusLine:%s\n", statusLine.toString(Charsets.UTF_8))
    val headerRaw = readUntilHeaderEnd(rb)
    if(headerRaw==null){
        System.out.printf("headerRaw null\n")
        return
    }
    System.out.printf("headerRaw:%s\n", headerRaw.toString(Charsets.UTF_8))
    // Headers are parsed from the buffered copy, so the raw bytes written below keep their
    // original form.
    val header = readMimeHeaders(headerRaw.inputStream())

    val contentLength = getFirstHeader("content-length", header)
    val transferEncoding = getFirstHeader("transfer-encoding", header)
    val contentEncoding = getFirstHeader("content-encoding", header)
    val contentType = sanitizeContentType(getFirstHeader("content-type", header))
    System.out.printf("content-len: %s\n",contentLength)
    System.out.printf("transfer-enc: %s\n",transferEncoding)
    System.out.printf("content-enc: %s\n",contentEncoding)
    System.out.printf("content-type: %s\n",contentType)

    // The flag passed here matches the !readingRequest used for the body and trailer sections, so
    // all sections of one message share it.
    if (readingRequest){
        writer.begin(false)
    }
    else{
        writer.begin(true)
    }
    writer.writeRawDataBegin("text/plain")
    writer.writeRawData(statusLine)
    writer.writeRawData(headerRaw)
    writer.writeRawDataEnd()
    writer.end()
    var bodyLen:Int
    val method:String
    if (readingRequest){
        method = parseRequestLineMethod(String(statusLine, Charsets.UTF_8))
        bodyLen = fixRequestLength(method, contentLength, transferEncoding)
    }
    else{
        val code = parseResponseLineCode(String(statusLine, Charsets.UTF_8))
        bodyLen = fixResponseLength(code, contentLength, transferEncoding)
    }
    var bodyReader:InputStream
    var cbr:InputStream?=null
    var isChunked:Boolean = false
    // Chunked encoding takes precedence over length. cbr keeps the bounded wrapper so that it can
    // be drained later. With no known length, the body is everything left on rb.
    if (transferEncoding=="chunked"){
        isChunked=true
        bodyReader = ChunkedInputStream(rb)
        cbr = bodyReader
    }
    else if(bodyLen >= 0){
        cbr = ContentLengthInputStream(rb, bodyLen)
        bodyReader = cbr
    }
    else{
        bodyReader = rb
    }
    // read body
    var body = if (heuristic) {
        val body = try {
            readAll(bodyReader)
        }
        catch (e: Exception) {
            writer.begin(!readingRequest)
            writer.writeRawDataBegin(contentType)
            writeError(writer, "unexpected end of stream",e)
            writer.writeRawDataEnd()
            writer.end()
            return
        }
        try {
            readAll(GZIPInputStream(ByteArrayInputStream(body)))
        }
        catch(e:Exception){
            System.out.printf("heuristic: failed to parse as gzip.\n")
            body
        }
    } else if (contentEncoding == "gzip") {
        try {
            readAll(GZIPInputStream(bodyReader))
        }
        catch (e: Exception) {
            writer.begin(!readingRequest)
            writer.writeRawDataBegin(contentType)
            writeError(writer, "unexpected end of gzip stream",e)
            writer.writeRawDataEnd()
            writer.end()
            return
        }
    } else {
        try {
            readAll(bodyReader)
        }
        catch (e: Exception) {
            writer.begin(!readingRequest)
            writer.writeRawDataBegin(contentType)
            writeError(writer, "unexpected end of stream",e)
            writer.writeRawDataEnd()
            writer.end()
            return
        }
    }
    if (cbr!=null) {
        //read leftover from the body stream
        try {
            val leftover = readAll(cbr)
            System.out.printf("throw away leftover=%d\n",leftover.size)
        }
        catch (e: Exception) {
            writer.begin(!readingRequest)
            writer.writeRawDataBegin(contentType)
            writeError(writer, "unexpected end of stream",e)
            writer.writeRawDataEnd()
            writer.end()
            return
        }
    }
    // An empty body writes no section at all.
    if (body.size>0) {
        writer.begin(!readingRequest)
        writer.writeRawDataBegin(contentType)
        writer.writeRawData(body)
        writer.writeRawDataEnd()
        System.out.printf("body size=%d\n",body.size)
        var prettyWritten:Boolean = false
        if (heuristic){
            var needTry:Boolean = false
            // Bodies of 20 bytes or fewer are tried as protobuf only when the content type is one
            // of these binary types or empty. For example, a 12-byte text/html body is skipped,
            // while a 21-byte body of any type is tried.
            if (body.size <= 20){
                when (contentType) {
                    "application/x-protobuf", "application/x-google-protobuf", "application/octetstream", "", "application/binary", "application/x-gzip", "application/x-protobuffer", "application/vnd.google-x-gms-proto" -> {
                        needTry = true
                    }
                    else -> {
                        needTry = false
                    }
                }
            }
            else{
                needTry = true
            }
            if (needTry){
                try{
                    val bbuf = ByteArrayOutputStream()
                    // Parsing goes into a buffer first, so nothing reaches the writer unless the
                    // whole body parses.
                    parseProtobuf(ByteArrayInputStream(body),0,-1,bbuf)
                    writer.writePrettyDataBegin("PROTOBUF")
                    writer.writePrettyData(bbuf.toByteArray())
                    writer.writePrettyDataEnd()
                    prettyWritten = true
                }
                catch (e:Exception){
                    System.out.printf("heuristic: failed to parse as protobuf\n")
                }
                catch (e:Throwable){
                    // other throwables are ignored silently
                }

            }

        }
        // This is the fallback when no heuristic protobuf output was written. Content types not
        // listed here get only the raw section.
        if (!prettyWritten) {
            when (contentType) {
                "application/x-protobuf", "application/x-google-protobuf", "application/x-protobuffer", "application/vnd.google-x-gms-proto" -> {
                    writer.writePrettyDataBegin("PROTOBUF")
                    parseProtobuf(ByteArrayInputStream(body), writer)
                    writer.writePrettyDataEnd()

                }
                "image/jpeg", "image/gif", "image/jpg", "image/png" -> {
                    // Images get an empty IMAGE section, because their bytes are already in the
                    // raw section.
                    writer.writePrettyDataBegin("IMAGE")
                    writer.writePrettyDataEnd()
                }
                "application/x-www-form-urlencoded" -> {
                    writer.writePrettyDataBegin("")
                    try {
                        val d = URLDecoder.decode(
                            body.toString(Charsets.UTF_8),
                            "UTF-8"
                        )
                        writer.write(d.toByteArray(Charsets.UTF_8))
                    } catch (e: Exception) {
                        writeError(writer, "failed to URLDecode", e)
                    }

                    writer.writePrettyDataEnd()
                }
                "application/json" -> {
                    writer.writePrettyDataBegin("JSON")
                    try {
                        // JSON is parsed and then written back out in Gson's indented
                        // pretty-printing form.
                        val gson = GsonBuilder().setPrettyPrinting().create()
                        val jp = JsonParser()
                        val je = jp.parse(body.toString(Charsets.UTF_8))
                        val jsonOutput = gson.toJson(je)
                        writer.write(jsonOutput.toByteArray(Charsets.UTF_8))
                    } catch (e: Exception) {
                        writeError(writer, "failed to parse as JSON", e)
                    }

                    writer.writePrettyDataEnd()
                }
            }
        }
        // Closes the single body section that holds both the raw and the pretty parts.
        writer.end()
    }
    var trailer:ByteArray?=null
    // After a chunked body, lines are read from rb up to a blank CRLF line. A trailer that is only
    // "\r\n" carries no fields and is dropped.
    if (isChunked){
        trailer = readUntilHeaderEnd(rb)
        if (trailer ==null){
            System.out.printf("trailer numm\n")
        }
        if (trailer!=null) {
            if (trailer.toString(Charsets.UTF_8) == "\r\n") {
                System.out.printf("empty trailer\n")
                trailer = null
            }
        }
    }
    if (trailer != null){
        System.out.printf("add trailer. len=%d, '%s' %d %d\n",trailer.size,trailer.toString(Charsets.UTF_8),trailer[0],trailer[1])
        writer.begin(!readingRequest)
        writer.writeRawDataBegin("text/plain")
        writer.writeRawData(trailer)
        writer.writeRawDataEnd()
        writer.end()
    }

}

/**
 * The method is the first whitespace-separated token, for example "GET" from "GET /x
 * HTTP/1.1\r\n". An empty line splits to [""], so the result is "".
 */
fun parseRequestLineMethod(line:String):String{
    val arr = line.trim().split(Regex("\\s+"))
    if (arr.size >= 1){
        return arr[0]
    }
    else{
        return ""
    }
}

/**
 * "HTTP/1.1 200 OK\r\n" gives 200. "HTTP/1.1" or a status that is not a number gives -1.
 */
fun parseResponseLineCode(line:String):Int{
    val arr = line.trim().split(Regex("\\s+"))
    if (arr.size < 2){
        return -1
    }
    try {
        return Integer.parseInt(arr[1])
    }
    catch(e:Exception){
        return -1
    }

}

/**
 * Drops parameters and normalizes case, so "Application/JSON; charset=utf-8" becomes
 * "application/json".
 */
fun sanitizeContentType(str:String):String{
    val idx = str.indexOf(";")
    if (idx >= 0){
        return str.substring(0,idx).trim().toLowerCase()
    }
    else{
        return str.trim().toLowerCase()
    }
}

/**
 * Writes the message and the exception text into whichever section is currently open on the
 * writer.
 */
@Throws(IOException::class)
fun writeError(writer:V1Writer,msg:String,e:Exception){
    writer.write(("\n\n<<" + msg + ">>\n" + e.toString() + "\n\n").toByteArray(Charsets.UTF_8))
}
