/*
 * Scans an H.264 byte stream for an SPS, then a PPS, then an IDR unit, each search starting after
 * the previous find. getCsd returns the three units, each led by a 4-byte start code; a 3-byte
 * code gets an extra leading zero. nalLengthCheck uses getCsd to rebuild the frame as SPS, PPS and
 * IDR, all with 4-byte codes. The prefix lengths found are kept across calls. Once all three are
 * 4, later frames are returned unchanged without a scan.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.FrameParse;

import java.util.ArrayList;

class H264FrameParse implements FrameParse {
    /**
     * Three-byte Annex B start code, matched byte by byte in each scan loop.
     */
    private static final byte[] START_CODE = new byte[]{0, 0, 1};

    /**
     * -1 until the matching unit is found, then 3 or 4; set only on a match, so a failed later
     * scan keeps earlier values.
     */
    private int spsPrefixLength = -1;
    private int ppsPrefixLength = -1;
    private int idrPrefixLength = -1;

    @Override
    public ArrayList getCsd(byte[] frameData, int frameSize) {
        int index = 0;
        int nalH264SpsStartIndex = -1;
        int nalH264PpsStartIndex = -1;
        int idrStartIndex = -1;
        // The bound keeps index + 3 inside frameSize; the low 5 bits of the byte after 00 00 01
        // give the H.264 NAL unit type, and 7 is SPS.
        while (index < frameSize - 4) {
            if (START_CODE[0] == frameData[index] && START_CODE[1] == frameData[index + 1]
                    && START_CODE[2] == frameData[index + 2] && (frameData[index + 3] & 31) == 7) {
                // A zero byte just before 00 00 01 marks a 4-byte start code. Otherwise the code
                // is 3 bytes long, as it is for a match at index 0.
                nalH264SpsStartIndex = index - 1;
                if (index > 0 && frameData[nalH264SpsStartIndex] == 0) {
                    spsPrefixLength = 4;
                } else {
                    nalH264SpsStartIndex = index;
                    spsPrefixLength = 3;
                }
                break;
            }
            index++;
        }
        if (nalH264SpsStartIndex == -1) {
            LogUtils.e("H264Parse", "getCsd", "nalH264SpsStartIndex == -1");
            return null;
        }

        // The PPS search (type 8) starts after the SPS start code, so index is at least 3 and
        // index - 1 is always valid without an index > 0 check.
        index = nalH264SpsStartIndex + spsPrefixLength;
        while (index < frameSize - 4) {
            if (START_CODE[0] == frameData[index] && START_CODE[1] == frameData[index + 1]
                    && START_CODE[2] == frameData[index + 2] && (frameData[index + 3] & 31) == 8) {
                nalH264PpsStartIndex = index - 1;
                if (frameData[nalH264PpsStartIndex] == 0) {
                    ppsPrefixLength = 4;
                } else {
                    nalH264PpsStartIndex = index;
                    ppsPrefixLength = 3;
                }
                break;
            }
            index++;
        }
        if (nalH264PpsStartIndex == -1) {
            LogUtils.e("H264Parse", "getCsd", "nalH264PpsStartIndex == -1");
            return null;
        }

        // Type 5 is an IDR slice, searched for only after the PPS start code.
        index = nalH264PpsStartIndex + ppsPrefixLength;
        while (index < frameSize - 4) {
            if (START_CODE[0] == frameData[index] && START_CODE[1] == frameData[index + 1] && START_CODE[2] == frameData[index + 2] && (frameData[index + 3] & 31) == 5) {
                idrStartIndex = index - 1;
                if (frameData[idrStartIndex] == 0) {
                    idrPrefixLength = 4;
                } else {
                    idrStartIndex = index;
                    idrPrefixLength = 3;
                }
                break;
            }
            index++;
        }

        if (idrStartIndex == -1) {
            LogUtils.e("H264Parse", "getCsd", "idrStartIndex == -1");
            return null;
        }

        ArrayList list = new ArrayList();
        byte[] sps;
        // The SPS runs from its start code to the PPS start code, so any bytes between them are
        // kept. With a 3-byte code the array is one longer and copying starts at offset 1, leaving
        // the fresh zero at index 0. Example: SPS at 0 with a 3-byte code, PPS at 20 gives 21
        // bytes, source 0..19 copied to 1..20.
        if (spsPrefixLength == 4) {
            sps = new byte[nalH264PpsStartIndex - nalH264SpsStartIndex];
            System.arraycopy(frameData, nalH264SpsStartIndex, sps, 0, sps.length);
        } else {
            sps = new byte[nalH264PpsStartIndex - nalH264SpsStartIndex + 1];
            System.arraycopy(frameData, nalH264SpsStartIndex, sps, 1, sps.length - 1);
        }
        list.add(sps);

        byte[] pps;
        // Same padding as the SPS, ending where the IDR start code begins.
        if (ppsPrefixLength == 4) {
            pps = new byte[idrStartIndex - nalH264PpsStartIndex];
            System.arraycopy(frameData, nalH264PpsStartIndex, pps, 0, pps.length);
        } else {
            pps = new byte[idrStartIndex - nalH264PpsStartIndex + 1];
            System.arraycopy(frameData, nalH264PpsStartIndex, pps, 1, pps.length - 1);
        }
        list.add(pps);

        byte[] idr;
        if (idrPrefixLength == 4) {
            // The IDR runs to the end of frameData, not to frameSize.
            idr = new byte[frameData.length - idrStartIndex];
            System.arraycopy(frameData, idrStartIndex, idr, 0, idr.length);
        } else {
            idr = new byte[frameData.length - idrStartIndex + 1];
            System.arraycopy(frameData, idrStartIndex, idr, 1, idr.length - 1);
        }
        list.add(idr);

        // Hex dump for the log, two lower-case digits per byte, space-separated.
        StringBuilder sb = new StringBuilder();
        for (byte b : sps) {
            int v = b & 0xFF;
            if (v < 16) sb.append("0");
            sb.append(Integer.toHexString(v)).append(" ");
        }
        LogUtils.v("H264Parse", "getCsd", "sps size = " + sps.length + " value = " + sb);

        sb = new StringBuilder();
        for (byte b : pps) {
            int v = b & 0xFF;
            if (v < 16) sb.append("0");
            sb.append(Integer.toHexString(v)).append(" ");
        }
        LogUtils.v("H264Parse", "getCsd", "pps size = " + pps.length + " value = " + sb);

        return list;
    }

    @Override
    public byte[] nalLengthCheck(byte[] frameData, int frameSize) {
        // Shortcut once an earlier frame showed 4-byte codes on all three units; this frame is
        // then not scanned.
        if (spsPrefixLength == 4 && ppsPrefixLength == 4 && idrPrefixLength == 4) {
            return frameData;
        }

        ArrayList list = getCsd(frameData, frameSize);
        // A frame without SPS, PPS and IDR units is passed through as it is.
        if (list == null) {
            return frameData;
        }
        byte[] sps = (byte[]) list.get(0);
        byte[] pps = (byte[]) list.get(1);
        byte[] idr = (byte[]) list.get(2);

        // Concatenates the padded units; any bytes before the SPS start code are dropped from the
        // result.
        byte[] newNalData = new byte[sps.length + pps.length + idr.length];
        System.arraycopy(sps, 0, newNalData, 0, sps.length);
        System.arraycopy(pps, 0, newNalData, sps.length, pps.length);
        System.arraycopy(idr, 0, newNalData, sps.length + pps.length, idr.length);
        return newNalData;
    }
}
