/*
 * Pairs a flag key with a voice file name for SaveData.voiceTable; both fields are fixed at
 * construction.
 */
package jp.co.alnovio.common;

/**
 * A voice that the title can play once the flag byte at key is 1.
 */
public final class VoiceEntry {
	public final int key;
	public final String voiceFile;

	public VoiceEntry(int key, String voiceFile) {
		this.key = key;
		this.voiceFile = voiceFile;
	}
}
