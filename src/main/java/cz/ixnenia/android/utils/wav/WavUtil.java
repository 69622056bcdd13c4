package cz.ixnenia.android.utils.wav;

import java.io.File;
import java.io.IOException;

public class WavUtil {
    /**
     *
     * @param srcWavFile input wav file
     * @param outputFile file the cropped wav is written to
     * @param size requested size of output file in ms
     * @return operation result
     */
    public static boolean cropWavFile(File srcWavFile, File outputFile, double size) {
        try {
            WavFile inputWavFile = WavFile.openWavFile(srcWavFile);

            // convert ms to number of frames
            long countOfOutputFrames = (long)((size/1000d) * inputWavFile.getSampleRate());

            long countOfInputFileFrames = inputWavFile.getNumFrames();
            // Cap at the input length, so a request longer than the file copies the whole file.
            if (countOfInputFileFrames < countOfOutputFrames) {
                countOfOutputFrames = countOfInputFileFrames;
            }

            // Channel count and sample rate come from the input; output is always 16 bit.
            WavFile outputWavFile = WavFile.newWavFile(outputFile, inputWavFile.getNumChannels(), countOfOutputFrames, 16, inputWavFile.getSampleRate());
            // Holds 1024 frames across all channels.
            int BUFFER_SIZE = outputWavFile.getNumChannels() * 1024;
            double[] buffer = new double[BUFFER_SIZE];

            long tempNumFrames = countOfOutputFrames;
            int framesRead;
            do {
                framesRead = inputWavFile.readFrames(buffer, BUFFER_SIZE / outputWavFile.getNumChannels());
                int written = outputWavFile.writeFrames(buffer, BUFFER_SIZE / outputWavFile.getNumChannels());
                tempNumFrames -= written;

                // Loop until the output is filled or nothing more can be read from the input
            } while (framesRead != 0 && tempNumFrames > 0);

            inputWavFile.close();
            outputWavFile.close();

            return true;
        } catch (IOException | WavFileException e) {
            e.printStackTrace();
        }
        return false;
    }
}
