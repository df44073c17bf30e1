// Stand-in for the P2P SDK's log attributes; the stand-in modules only store them.
package com.tutk.IOTC;

public class St_LogAttr {
    public String path;
    public LogLevel log_level;
    public int file_max_size;
    public int file_max_count;
}
