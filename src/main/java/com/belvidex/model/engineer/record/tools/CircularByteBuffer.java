/*
 * Keeps the most recent size buffers in a ring of fixed slots, copying each added buffer into the
 * next slot and stamping that slot with the time of the copy.
 */
package com.belvidex.model.engineer.record.tools;

import com.belvidex.model.helper.ErrorHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CircularByteBuffer
{
    public ByteBuffer[] array;
    public long[] timestamps;
    public boolean shouldInitialize = true;
    public int size;

    int currentPosition = 0;

    public CircularByteBuffer(int size)
    {
        this.size = size;
        array = new ByteBuffer[size];
        timestamps = new long[size];
    }

    // Returns the index of the oldest stored entry
    public int getIndice(long timestamp)
    {
        // Unfilled slots keep timestamp 0 and so are picked first; with stamps {50, 20, 30} the
        // loop ends on index 1, and on ties the lower index stays.
        int lastPos = 0;
        long lastDiffMax = Math.abs(timestamp - timestamps[0]);
        for (int i = 1; i < timestamps.length; i++)
        {
            if(timestamps[i] < timestamps[lastPos])
            {
                lastPos = i;
            }
        }
        return lastPos;
    }


    public int getSize()
    {
        return size;
    }

    public void add(ByteBuffer byteBuffer)
    {
        if(shouldInitialize)
        {
            ErrorHelper.logError("initialisation des array bytebuffer");
            for(int x = 0; x < size; x++)
            {
                array[x] = ByteBuffer.allocate(byteBuffer.capacity());
            }

            shouldInitialize = false;
        }
        ((Buffer) byteBuffer).rewind();
        ((Buffer) array[currentPosition]).rewind();
        ((Buffer) array[currentPosition]).limit(byteBuffer.limit());
        // The slot's limit is set to match the source's, so put copies exactly the source's bytes;
        // both are rewound afterward so readers start at position 0.
        array[currentPosition].put(byteBuffer);
        timestamps[currentPosition] = System.currentTimeMillis();
        ((Buffer) byteBuffer).rewind();
        ((Buffer) array[currentPosition]).rewind();

        currentPosition ++;
        // Wraps the write index: with size 3 the slots fill 0, 1, 2, 0, so the oldest slot is
        // overwritten next.
        currentPosition = currentPosition % size;
    }

    public ByteBuffer[] getData()
    {
        return array;
    }
}
