/*
 * Splits a byte template at each '$' byte into literal parts, then writes those parts back out
 * with one argument between each adjacent pair. load must run first, since it rebuilds the shared
 * parts list that every export overload walks. Each export writes part i, then writes argument i
 * after every part but the last, and returns the total number of bytes written. A template with k
 * placeholders yields k + 1 parts. The main method loads a sample template into an instance from
 * the global template manager and then exports it in an endless loop.
 */
package com.welmevio.framework.impl.template;

import com.welmevio.framework.spec.template.TemplateInstance;
import com.welmevio.framework.spec.template.TemplateManager;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileBasedTemplateInstance<T> implements TemplateInstance<T> {
  List<byte[]> parts = new ArrayList<byte[]>();
  
  @Override
  public int export(byte[][] args, OutputStream os) throws IOException {
    AssertUtil.assertNotNull(os);

    // With k parts, exactly k - 1 arguments are required. Before any load the list is empty, so
    // the check is skipped and 0 is returned.
    if (parts.size() > 0)
      AssertUtil.assertNotNullAndLength(args, parts.size() - 1, parts.size() - 1);

    int index = 0;
    int n = parts.size();

    for (int i = 0; i < n; i++) {
      os.write(parts.get(i));
      index += parts.get(i).length;
      
      // For the sample template, the parts are "...arguments: ", "," and ". The end". With arg1
      // and arg2 the output is "...arguments: arg1,arg2. The end".
      if (i < (n - 1)) {
        os.write(args[i]);
        index += args[i].length;
      }
    }

    return index;
  }

  @Override
  public int export(TemplateInstance.ArgumentExporter<T> argExporter, T exportable, OutputStream os) throws IOException {
    AssertUtil.assertNotNull(os, argExporter);
    
    int index = 0;
    int n = parts.size();
    
    for (int i = 0; i < n; i++) {
      os.write(parts.get(i));
      index += parts.get(i).length;
      // The exporter writes argument i itself and returns its byte count, which is added to the
      // running total.
      if (i < (n - 1))
        index += argExporter.exportArgument(i, exportable, os);
    }
    
    return index;
  }
  
  
  
  @Override
  public int export(ArgumentExporter2<T> argExporter, T exportable, ByteBuffer buffer) throws IOException {
    AssertUtil.assertNotNull(buffer, argExporter);
    
    int index = 0;
    int n = parts.size();
    
    for (int i = 0; i < n; i++) {
      // ByteBuffer.put throws if the buffer lacks room for the part.
      buffer.put(parts.get(i));
      index += parts.get(i).length;
      if (i < (n - 1))
        index += argExporter.exportArgument(i, exportable, buffer);
    }
    
    return index;
  }

  @Override
  public void load(byte[] templateData) {
    // At least one byte is required.
    AssertUtil.assertNotNullAndLength(templateData, 1, Integer.MAX_VALUE);

    parts.clear();
    int lastIndex = 0;
    int newIndex = 0;

    while ((newIndex = getNextIndex(templateData, lastIndex)) != -1) {
      // A '$' in the final byte stops scanning here, so the branch below can add the last literal
      // and an empty final part. For example, "a$" gives the parts "a" and "".
      if ((newIndex + 1) == templateData.length)
        break;

      parts.add(Arrays.copyOfRange(templateData, lastIndex, newIndex));
      lastIndex = newIndex + 1;
    }
    // No more placeholders: the remaining data is the last part
    if (newIndex == -1) {
      parts.add(ByteUtil.copy(templateData, lastIndex, templateData.length - lastIndex));
      lastIndex = newIndex + 1;
      return;
    }
    // Template ends with a placeholder
    parts.add(Arrays.copyOfRange(templateData, lastIndex, newIndex));
    // The empty part keeps the part count at placeholders + 1, so export still expects an argument
    // for the trailing '$'.
    parts.add(new byte[0]);
  }

  private int getNextIndex(byte[] templateData, int lastIndex) {
    // Returns the first '$' at or after lastIndex, or -1 if there is none.
    for (int i = lastIndex; i < templateData.length; i++)
      if (templateData[i] == '$')
        return i;

    return -1;
  }

  public static void main(String[] args) {
    try {
      String template = "This is a template, with two arguments: $,$. The end";
      TemplateInstance instance = TemplateManager.GLOBAL.getInstance();
      instance.load(template.getBytes());
      ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
      byte[][] args2 = {"arg1".getBytes(), "arg2".getBytes()};
      instance.export(args2, baos);
      System.out.println(new String(baos.toByteArray()));
      // reset empties the stream, so the next print shows an empty line.
      baos.reset();
      System.out.println(new String(baos.toByteArray()));
      Object obj = new Object();
      // In this class's export, argument indexes start at 0, so a two-placeholder template passes
      // 0 and 1, giving '?' and then '1'.
      int l = instance.export((index, exportable, os) -> {
          if (index==1) return ByteUtil.exportAsASCII('1',os);
          else if (index==2) return ByteUtil.exportAsASCII('2',os);
          else return ByteUtil.exportAsASCII('?',os);
        }, obj, baos);
      System.out.println("ArgumentExporter: "+new String(baos.toByteArray()));
      Runtime.getRuntime().gc();
      
      while (true) {
        baos.reset();
        l = instance.export((index, exportable, os) -> {
            if (index==1) return ByteUtil.exportAsASCII('1',os);
            else if (index==2) return ByteUtil.exportAsASCII('2',os);
            else return ByteUtil.exportAsASCII('?',os);
          }, obj, baos);
      }
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }
}
