/*
 * Wraps a V1Header and picks how to show it: IMAGE for a pretty label of "IMAGE", PRETTY for any
 * other pretty header, otherwise 文本.
 */
package ui.decode

import capt.V1Header

class V1HeaderState(val header: V1Header) {
    var viewType: ViewType
    init{
        if(header.hasPretty) {
            if(header.prettyLabel == "IMAGE") {
                viewType = ViewType.IMAGE
            }
            else {
                viewType = ViewType.PRETTY
            }
        }
        else {
            viewType = ViewType.文本
        }
    }
}
