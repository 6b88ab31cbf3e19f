package capt

enum class Mode{
    MODE_NORMAL, //normal
    MODE_BEGIN,
    MODE_RAW, //writeRawData
    MODE_PRETTY, //writePrettyData
}
