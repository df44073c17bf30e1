/*
 * Extracts H.265 codec-specific data from an Annex B buffer of parameter sets. getCsd first scans
 * for a 00 00 01 start code whose NAL type is 32, then for type 33, then for type 34, and finally
 * for any later start code. Each scan begins just past the previous hit, so the units must appear
 * in VPS, SPS, PPS order. The span from the VPS to the next unit, start codes included, is
 * returned as one array in a one-element list, and each unit is also hex-logged on its own.
 * nalLengthCheck hands its data back untouched.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.FrameParse;

import java.util.ArrayList;

class H265CsdParser implements FrameParse{
    private static final String TAG = "H265Parse";

    /**
     * Three-byte start code; a four-byte 00 00 00 01 code is detected by checking the byte just
     * before a match.
     */
    private static final byte[] NAL_START_CODE = new byte[]{0, 0, 1};

    @Override
    public byte[] nalLengthCheck(byte[] nalArray, int nalSize) {
        return nalArray;
    }

    @Override
    public ArrayList getCsd(byte[] spsPpsArray, int spsPpsSize) {
        int currentIndex = 0;
        // prefixLength holds the start code length of the unit just found, so the next scan begins
        // right after that code.
        int prefixLength = -1, nalType = -1;
        boolean vpsFound = false, spsFound = false, ppsFound = false;
        int vpsIndexOffset = 0, spsIndexOffset = 0, ppsIndexOffset = 0;
        //获取vps起始位置
        while (currentIndex < spsPpsSize - 4) {
            // The bound of size - 4 keeps currentIndex + 3, the header byte, inside the data, so a
            // start code in the last four bytes is never matched.
            if (NAL_START_CODE[0] == spsPpsArray[currentIndex] && NAL_START_CODE[1] == spsPpsArray[currentIndex + 1] &&
                    NAL_START_CODE[2] == spsPpsArray[currentIndex + 2]) {
                // The H.265 NAL type is bits 1 to 6 of the first header byte; for example, header
                // 0x40 gives (0x40 >> 1) & 0x3f = 32.
                nalType = (spsPpsArray[currentIndex + 3] >> 1) & 0x3f;
                if (nalType == 32) { //vps
                    vpsFound = true;
                    // Example: with bytes 00 00 00 01 40, the match is at index 1 and index 0
                    // holds 0, so the unit starts at 0 with a 4-byte prefix; otherwise, or for a
                    // match at index 0, the 3-byte code itself marks the start.
                    vpsIndexOffset = currentIndex - 1;
                    if (currentIndex > 0 && spsPpsArray[vpsIndexOffset] == 0) {
                        prefixLength = 4;
                    } else {
                        prefixLength = 3;
                        vpsIndexOffset = currentIndex;
                    }
                    break;
                }
            }
            currentIndex++;
        }
        // A missing unit aborts with null, so callers must handle a null list.
        if (!vpsFound) {
            LogUtils.e(TAG, "getCsd", "vpsStartIndex == -1");
            return null;
        }
        //获取sps起始位置
        currentIndex = vpsIndexOffset + prefixLength;

        while (currentIndex < spsPpsSize - 4) {
            if (NAL_START_CODE[0] == spsPpsArray[currentIndex] && NAL_START_CODE[1] == spsPpsArray[currentIndex + 1] &&
                    NAL_START_CODE[2] == spsPpsArray[currentIndex + 2]) {
                nalType = (spsPpsArray[currentIndex + 3] >> 1) & 0x3f;
                if (nalType == 33) { //sps
                    spsFound = true;
                    spsIndexOffset = currentIndex - 1;
                    if (spsPpsArray[spsIndexOffset] == 0) {
                        prefixLength = 4;
                    } else {
                        prefixLength = 3;
                        spsIndexOffset = currentIndex;
                    }
                    break;
                }
            }
            currentIndex++;
        }

        if (!spsFound) {
            LogUtils.e(TAG, "getCsd", "spsStartIndex == -1");
            return null;
        }
        //获取pps起始位置
        currentIndex = spsIndexOffset + prefixLength;
        while (currentIndex < spsPpsSize - 4) {
            if (NAL_START_CODE[0] == spsPpsArray[currentIndex] && NAL_START_CODE[1] == spsPpsArray[currentIndex + 1] &&
                    NAL_START_CODE[2] == spsPpsArray[currentIndex + 2]) {
                nalType = (spsPpsArray[currentIndex + 3] >> 1) & 0x3f;
                if (nalType == 34) { //pps
                    ppsFound = true;
                    ppsIndexOffset = currentIndex - 1;
                    if (spsPpsArray[ppsIndexOffset] == 0) {
                        prefixLength = 4;
                    } else {
                        prefixLength = 3;
                        ppsIndexOffset = currentIndex;
                    }
                    break;
                }
            }
            currentIndex++;
        }

        if (!ppsFound) {
            LogUtils.e(TAG, "getCsd", "ppsStartIndex == -1");
            return null;
        }
        //获取下一个NAL起始位置
        currentIndex = ppsIndexOffset + prefixLength;
        int nextNalPos = -1;
        while (currentIndex < spsPpsSize - 4) {
            if (NAL_START_CODE[0] == spsPpsArray[currentIndex] && NAL_START_CODE[1] == spsPpsArray[currentIndex + 1] &&
                    NAL_START_CODE[2] == spsPpsArray[currentIndex + 2]) {
                // Any start code ends the PPS, whatever its type; when the PPS is the last unit in
                // the buffer, none is found and the method returns null.
                nextNalPos = currentIndex - 1;
                if (spsPpsArray[nextNalPos] != 0) {
                    nextNalPos = currentIndex;
                }
                break;
            }
            currentIndex++;
        }
        if (nextNalPos == -1) {
            LogUtils.e(TAG, "getCsd", "nextNalPos == -1");
            return null;
        }
        ArrayList csdList = new ArrayList();

        // csd0 covers VPS, SPS and PPS with their start codes; for example, a VPS at 0 and the
        // next unit at 96 give a 96-byte array.
        byte[] csd0 = new byte[nextNalPos - vpsIndexOffset];
        System.arraycopy(spsPpsArray, vpsIndexOffset, csd0, 0, csd0.length);
        csdList.add(csd0);
        StringBuilder value = new StringBuilder();
        // This is a hex dump for logging only: each byte is masked to 0-255 and zero-padded to two
        // digits, so 0x0a prints as 0a.
        for (int j = vpsIndexOffset; j < spsIndexOffset; j++) {
            if ((spsPpsArray[j]&0xFF) < 0x10) {
                value.append("0");
            }
            value.append(Integer.toHexString(spsPpsArray[j]&0xFF)).append(" ");
        }
        LogUtils.v(TAG, "getCsd", "vps size = " + (spsIndexOffset - vpsIndexOffset) + " value = " + value);
        value.setLength(0);
        for (int j = spsIndexOffset; j < ppsIndexOffset; j++) {
            if ((spsPpsArray[j]&0xFF) < 0x10) {
                value.append("0");
            }
            value.append(Integer.toHexString(spsPpsArray[j]&0xFF)).append(" ");
        }
        LogUtils.v(TAG, "getCsd", "sps size = " + (ppsIndexOffset - spsIndexOffset) + " value = " + value);
        value.setLength(0);
        for (int j = ppsIndexOffset; j < nextNalPos; j++) {
            if ((spsPpsArray[j]&0xFF) < 0x10) {
                value.append("0");
            }
            value.append(Integer.toHexString(spsPpsArray[j]&0xFF)).append(" ");
        }
        LogUtils.v(TAG, "getCsd", "pps size = " + (nextNalPos - ppsIndexOffset) + " value = " + value);
        return csdList;
    }
}
