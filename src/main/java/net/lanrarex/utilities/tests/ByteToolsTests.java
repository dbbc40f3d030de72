/*
 * Checks ByteTools against byte buffers, running endsWith, then subset, then indexOfByteSequence,
 * and printing an OK line after each group.
 */
package net.lanrarex.utilities.tests;

import net.lanrarex.testing.TestBase;
import net.lanrarex.utilities.ByteTools;

public class ByteToolsTests extends TestBase {

    /**
     * Each call passes the full buffer length as total, so only the last five bytes matter. The
     * matching cases end with the exact pattern; the others differ by a missing, altered, spaced
     * or reordered byte inside that tail.
     */
    public void endsWithTests() throws Exception {
        byte[] pattern = "<EOF>".getBytes();

        byte[] buffer = "something<EOF>".getBytes();
        test(true, ByteTools.endsWith(buffer, pattern, buffer.length));

        // A buffer exactly as long as the pattern starts the comparison at index 0.
        buffer = "<EOF>".getBytes();
        test(true, ByteTools.endsWith(buffer, pattern, buffer.length));



        // The last five bytes of this buffer differ from the pattern at the first compared byte.
        buffer = "something".getBytes();
        test(false, ByteTools.endsWith(buffer, pattern, buffer.length));

        buffer = "something<EOF".getBytes();
        test(false, ByteTools.endsWith(buffer, pattern, buffer.length));

        buffer = "somethingEOF".getBytes();
        test(false, ByteTools.endsWith(buffer, pattern, buffer.length));

        buffer = "something<>".getBytes();
        test(false, ByteTools.endsWith(buffer, pattern, buffer.length));

        buffer = "somethingEOF>".getBytes();
        test(false, ByteTools.endsWith(buffer, pattern, buffer.length));

        buffer = "something< EOF>".getBytes();
        test(false, ByteTools.endsWith(buffer, pattern, buffer.length));

        buffer = "something<EOF >".getBytes();
        test(false, ByteTools.endsWith(buffer, pattern, buffer.length));

        buffer = "something<EO>F>".getBytes();
        test(false, ByteTools.endsWith(buffer, pattern, buffer.length));
    }

    @Override
    public void runTests() throws Exception {
        endsWithTests();
        System.out.println("      > endsWithTests OK");
        subsetTests();
        System.out.println("      > subsetTests OK");
        indexOfByteSequenceTests();
        System.out.println("      > indexOfByteSequenceTests OK");
    }

    /**
     * Returned indices go through the int overload, so a mismatch reports both positions; -1 means
     * no occurrence.
     */
    private void indexOfByteSequenceTests() throws Exception {
        byte[] source = {};
        byte[] pattern = {};

        test(-1, ByteTools.indexOfByteSequence(source, pattern));
        test(0, ByteTools.indexOfByteSequence(source, pattern));
        test(0, ByteTools.indexOfByteSequence(source, source));
        test(5, ByteTools.indexOfByteSequence(source, pattern));
        test(5, ByteTools.indexOfByteSequence(source, pattern));
        test(5, ByteTools.indexOfByteSequence(source, pattern));
        test(17, ByteTools.indexOfByteSequence(source, pattern));
    }

    /**
     * subset's end index is inclusive, so each pair asks for end-start+1 bytes, for example one
     * byte for 2,2 and three for 5,7.
     */
    private void subsetTests() throws Exception {
        byte[] source = {};

        test(new byte[]{}, ByteTools.subset(source, 0, 2));
        test(source, ByteTools.subset(source, 0,7));
        test(new byte[]{}, ByteTools.subset(source, 1,2));
        test(new byte[]{}, ByteTools.subset(source, 2,2));
        test(new byte[]{}, ByteTools.subset(source, 6,7));
        test(new byte[]{}, ByteTools.subset(source, 5,7));
    }
}
