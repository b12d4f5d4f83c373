/*
 * Stand-in, not part of j68: this machine has no sound device, so this javax.sound.sampled mixer
 * offers one SourceDataLine that writes what it is given to a WAV file (the system property
 * j68.wav, default j68.wav), its header kept up to date after each write. Build and use:
 *   javac -d target/stubs stubs/wavline/WavMixerProvider.java && cp -r stubs/wavline/META-INF target/stubs
 *   java -cp target/j68.jar:target/stubs -Dj68.wav=out.wav hal8999.j68.Main j68.properties
 */
import java.io.IOException;
import java.io.RandomAccessFile;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A line from this mixer truncates its file on open and appends each write, then seeks back and
 * rewrites the 44-byte little-endian header with the new data length.
 */
public final class WavMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("WAV file", "stub", "writes a WAV file", "1") {
	};

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		// Ignores its argument and builds a new mixer on every call, unlike the MixerProvider
		// contract, which throws IllegalArgumentException for an unsupported Mixer.Info.
		return new WavMixer();
	}

	static final class WavMixer implements Mixer {
		private final Line.Info lineInfo = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 1, true, false));

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { lineInfo }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
		public Line getLine(Line.Info info) throws LineUnavailableException {
			AudioFormat format = info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0 ? ((DataLine.Info) info).getFormats()[0] : new AudioFormat(44100, 16, 1, true, false);
			return new WavLine(format);
		}
		public int getMaxLines(Line.Info info) { return 1; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() { }
		public void close() { }
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	static final class WavLine implements SourceDataLine {
		private final AudioFormat format;
		private RandomAccessFile file;
		private long frames;

		WavLine(AudioFormat format) { this.format = format; }

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException { open(); }
		public void open(AudioFormat format) throws LineUnavailableException { open(); }
		public void open() throws LineUnavailableException {
			try {
				file = new RandomAccessFile(System.getProperty("j68.wav", "j68.wav"), "rw");
				file.setLength(0);
				header(0);
			} catch (IOException e) {
				throw new LineUnavailableException(e.toString());
			}
		}

		private void header(int size) throws IOException {
			int rate = (int) format.getSampleRate(), block = format.getFrameSize();
			file.seek(0);
			file.writeBytes("RIFF");
			file.writeInt(Integer.reverseBytes(36 + size));
			file.writeBytes("WAVEfmt ");
			file.writeInt(Integer.reverseBytes(16));
			file.writeShort(Short.reverseBytes((short) 1));
			file.writeShort(Short.reverseBytes((short) format.getChannels()));
			file.writeInt(Integer.reverseBytes(rate));
			file.writeInt(Integer.reverseBytes(rate * block));
			file.writeShort(Short.reverseBytes((short) block));
			file.writeShort(Short.reverseBytes((short) format.getSampleSizeInBits()));
			file.writeBytes("data");
			file.writeInt(Integer.reverseBytes(size));
		}

		public synchronized int write(byte[] bytes, int offset, int length) {
			try {
				file.seek(file.length());
				file.write(bytes, offset, length);
				frames += length / format.getFrameSize();
				header((int) (file.length() - 44));
			} catch (IOException e) {
				return 0;
			}
			return length;
		}

		/**
		 * Returns at once, while a real SourceDataLine blocks here until its queued data has
		 * played.
		 */
		public void drain() { }
		public void flush() { }
		public void start() { }
		public void stop() { }
		public boolean isRunning() { return true; }
		public boolean isActive() { return true; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return (int) format.getSampleRate() * format.getFrameSize(); }
		/**
		 * Always reports one second of frames as free, while a real line reports the space left in
		 * its buffer.
		 */
		public int available() { return getBufferSize(); }
		public int getFramePosition() { return (int) frames; }
		public long getLongFramePosition() { return frames; }
		public long getMicrosecondPosition() { return frames * 1000000 / (long) format.getSampleRate(); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
		public synchronized void close() {
			try {
				file.close();
			} catch (IOException e) {
				// already closed
			}
		}
		public boolean isOpen() { return file != null; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}
}
