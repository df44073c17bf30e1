// Stand-in for the P2P SDK's AV server start output; the project reads none of its fields.
package com.tutk.IOTC;

public class St_AVServStartOutConfig {
}
