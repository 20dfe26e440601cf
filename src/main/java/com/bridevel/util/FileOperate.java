/*
 * Returns the text after a file name's last '.': "a.b.jpg" gives "jpg". A null name or no dot
 * gives "", and "a." also gives "".
 */
package com.bridevel.util;

public class FileOperate {
    //文件名最后一个点之后的后缀,没有时返回""
    public String getFileSuffix(String fileName){
        int _nPos = fileName == null ? -1 : fileName.lastIndexOf('.');
        return _nPos < 0 ? "" : fileName.substring(_nPos + 1);
    }
}
