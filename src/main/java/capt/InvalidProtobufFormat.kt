/*
 * IOException subtype that carries only a message string and adds nothing else.
 */
package capt

import java.io.IOException

class InvalidProtobufFormat(msg:String) : IOException(msg){
}
