/*
 * Moves bytes over a non-blocking SocketChannel with bounded retries. A send gives up after five
 * consecutive zero-byte writes. A receive gives up after a hundred consecutive empty reads. Each
 * stall sleeps 100 ms. The file overloads read or write a whole attachment in memory and delegate
 * to the byte-array versions.
 */
package com.bridevel.common;

import com.bridevel.common.warn.WarnMessage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

//读写非阻塞的SocketChannel
public class NIOSocketServer {
    private static final Logger log = Logger.getLogger(NIOSocketServer.class);

    //发送len个字节,写不完时重试
    protected boolean send(SocketChannel channel, byte[] buff, int len) throws IOException, InterruptedException {
        // Only the first len bytes of buff are sent; a len larger than buff.length makes
        // ByteBuffer.wrap throw IndexOutOfBoundsException.
        ByteBuffer _block = ByteBuffer.wrap(buff, 0, len);
        int _times = 0;
        while (_block.hasRemaining() && _times < 5) {
            if (channel.write(_block) == 0) {
                _times++;
                Thread.sleep(100);
            }
            else {
                // Any progress resets the counter, so the limit is about 500 ms of consecutive
                // stalls; a slow but steady peer never hits it.
                _times = 0;
            }
        }
        // True only when all len bytes went out; false leaves an unknown prefix already written to
        // the channel.
        return !_block.hasRemaining();
    }

    //发送文件的len个字节(彩信附件)
    protected boolean send(SocketChannel channel, String filePath, int len) throws IOException, InterruptedException {
        byte[] _bytes = Files.readAllBytes(Paths.get(filePath));
        // A file shorter than len fails without sending anything; the whole file is loaded even
        // when only len bytes are sent.
        return _bytes.length >= len && send(channel, _bytes, len);
    }

    //接收直到pack满、对方关闭或不再有数据,返回接收的字节数
    protected int receive(SocketChannel channel, byte[] pack) throws IOException, InterruptedException {
        ByteBuffer _dst = ByteBuffer.wrap(pack);
        int _times = 0;
        // Up to 100 idle reads of 100 ms each, about 10 s of silence, before returning what has
        // arrived.
        while (_dst.hasRemaining() && _times < 100) {
            int _tempBytes = channel.read(_dst);
            // A negative count means the peer closed the stream; the bytes read so far are still
            // returned.
            if (_tempBytes < 0) {
                break;
            }
            else if (_tempBytes == 0) {
                _times++;
                Thread.sleep(100);
            }
            else {
                _times = 0;
            }
        }
        // Position equals the bytes stored, which may be less than pack.length after a close or
        // timeout.
        return _dst.position();
    }

    //接收len个字节(彩信附件)存入新文件filePath
    protected int receive(SocketChannel channel, String filePath, int len) throws IOException, InterruptedException {
        byte[] _buff = new byte[len];
        // A short read still writes a file with only _nRet bytes, so callers must compare the
        // return value with len.
        int _nRet = receive(channel, _buff);
        try (FileOutputStream _out = new FileOutputStream(filePath)) {
            _out.write(_buff, 0, _nRet);
        }
        return _nRet;
    }

    protected void warn(WarnMessage message) {
        log.warn(message);
    }
}
