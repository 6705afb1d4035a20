/*
 * One instance for the whole process, holding the decoder of the connected dual-mode scale;
 * ScaleDecoder.onClosed clears it when the decoder held is the one closing.
 */
package com.dravanex.scale.config;

public class DecoderAdapterManager {

    private static final DecoderAdapterManager INSTANCE = new DecoderAdapterManager();

    private DoubleDecoderAdapter doubleDecoderAdapter;

    public static DecoderAdapterManager getInstance() {
        return INSTANCE;
    }

    /**
     * The decoder of the connected dual-mode scale, null while none is connected.
     */
    public DoubleDecoderAdapter getDoubleDecoderAdapter() {
        return doubleDecoderAdapter;
    }

    public void setDoubleDecoderAdapter(DoubleDecoderAdapter doubleDecoderAdapter) {
        this.doubleDecoderAdapter = doubleDecoderAdapter;
    }
}
