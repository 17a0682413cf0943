/*
 * Holds static client copies of the player's economy figures, trade session state and role titles,
 * and reassembles chunked, gzip-compressed JSON payloads for the auction list and the shop list.
 * Each payload has its own buffer; once every part is present the bytes are joined in part order,
 * gunzipped and passed to the matching fromJson loader, and the buffer is cleared for the next
 * transfer.
 */
package com.drararia.client;

import com.drararia.network.NetUtil;
import com.drararia.shop.ShopList;

/**
 * Client-side cache of server data. The GUI code draws from these fields.
 */
public final class ClientCache {
    private ClientCache() {}

    public static long balance;
    public static long pending;
    public static long totalEarned;
    public static long totalSpent;
    public static boolean admin;
    public static boolean dailyAvailable;
    public static int streak;

    public static long playtimeMinutes;       // last known playtime
    public static double serverTaxPercent;    // server config mirror
    /**
     * Starts at 100 until something assigns it.
     */
    public static int serverSellInterval = 100;

    public static final TradeState tradeState = new TradeState();

    public static final java.util.List<String> roleTitles = new java.util.ArrayList<String>();

    private static byte[][] auctionChunks;
    private static int auctionExpected;

    public static void acceptAuctionChunk(int part, int total, byte[] data) {
        // A new buffer starts when none exists, when the announced total differs from the last
        // one, or when part 0 arrives, so any parts held from an earlier transfer are dropped.
        if (auctionChunks == null || auctionExpected != total || part == 0) {
            auctionChunks = new byte[total][];
            auctionExpected = total;
        }
        // Out-of-range parts are ignored, though the reset above may already have run for them.
        if (part < 0 || part >= total) return;
        auctionChunks[part] = data;
        for (int i = 0; i < total; i++) {
            if (auctionChunks[i] == null) return;
        }
        // Example: total 3 with parts of 4, 2 and 5 bytes gives an 11-byte array, with the parts
        // copied at offsets 0, 4 and 6.
        int size = 0;
        for (int i = 0; i < total; i++) size += auctionChunks[i].length;
        byte[] all = new byte[size];
        int offset = 0;
        for (int i = 0; i < total; i++) {
            System.arraycopy(auctionChunks[i], 0, all, offset, auctionChunks[i].length);
            offset += auctionChunks[i].length;
        }
        // The buffer is cleared before decoding, so the next transfer starts fresh even if gunzip
        // or parsing throws.
        auctionChunks = null;
        auctionExpected = 0;
        com.drararia.auction.AuctionManager.fromJson(com.drararia.network.NetUtil.gunzip(all));
    }

    /** Client-side mirror of one trade session. */
    public static class TradeState {
        public int sessionId;
        public long ownMoney, otherMoney;
        public boolean ownConfirm, otherConfirm;
        public String otherName = "";

        /**
         * Returns every field to its initial value, with sessionId back to 0 and otherName back to
         * an empty string.
         */
        public void reset() {
            sessionId = 0;
            ownMoney = 0;
            otherMoney = 0;
            ownConfirm = false;
            otherConfirm = false;
            otherName = "";
        }
    }

    private static byte[][] chunks;
    private static int expectedChunks;

    /**
     * Same reassembly rules as acceptAuctionChunk, but with its own buffer, so auction and shop
     * parts can arrive interleaved without disturbing each other.
     */
    public static void acceptChunk(int part, int total, byte[] data) {
        if (chunks == null || expectedChunks != total || part == 0) {
            chunks = new byte[total][];
            expectedChunks = total;
        }
        if (part < 0 || part >= total) return;
        chunks[part] = data;
        for (int i = 0; i < total; i++) {
            if (chunks[i] == null) return;   // not complete yet
        }
        int size = 0;
        for (int i = 0; i < total; i++) size += chunks[i].length;
        byte[] all = new byte[size];
        int offset = 0;
        for (int i = 0; i < total; i++) {
            System.arraycopy(chunks[i], 0, all, offset, chunks[i].length);
            offset += chunks[i].length;
        }
        chunks = null;
        expectedChunks = 0;
        ShopList.get().fromJson(NetUtil.gunzip(all));
    }
}
