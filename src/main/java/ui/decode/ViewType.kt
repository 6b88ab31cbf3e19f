/*
 * Lists the ways a decoded header can be displayed.
 */
package ui.decode

enum class ViewType {
    PRETTY,IMAGE,十六进制,文本
}
