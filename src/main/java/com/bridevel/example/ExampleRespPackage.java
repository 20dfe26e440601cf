/*
 * Response body read by position: result code, description, msgId, successful phones, failed
 * phones. Fields that are absent read as "".
 */
package com.bridevel.example;

import com.bridevel.slidewindow.ISubmitMultiRespPackage;

import java.util.Arrays;
import java.util.List;

//响应包: 结果、描述、msgId、成功号码、失败号码(号码以逗号分隔)
public class ExampleRespPackage extends ExamplePackage implements ISubmitMultiRespPackage {
    public ExampleRespPackage(String... fields){
        super(fields);
    }

    public int getResult(){
        // An empty or non-numeric first field throws NumberFormatException.
        return Integer.parseInt(field(0));
    }

    public String getResultDesc(){
        return field(1);
    }

    public String getMsgId(){
        return field(2);
    }

    public String getSuccPhones(){
        return field(3);
    }

    public List getFailed(){
        // An empty field yields a list holding one "".
        return Arrays.asList(field(4).split(","));
    }
}
