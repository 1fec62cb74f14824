/*
 * Reference-counted holder for raw MIDI bytes, tagged with the MIME type audio/midi.
 */
package game;

public final class MidiClip extends ReferenceCounted
{
    public byte[] data;
    public String mimeType = "audio/midi";
}
