/*
 * Parses command-line options into a configuration, runs a symbol-table extraction on the named
 * input file and zips the result, alongside static file and decoding helpers. a(String[]) builds
 * an instance and runs parseArgs, whose setInput, setArch and setOutput calls fill inputPath,
 * soName, inputDir, arch and outputPath. a(a config) then passes the input path to A.a, fills an N
 * from the parser and these fields, hands it to K.a, and zips the file whose path K's a() returns
 * into the -o path or a name built from the input. The other statics read unsigned and signed
 * LEB128 values, merge a symbol list with a list of ranges, open and close UTF-8 readers and
 * writers, create temporary files, map file regions and write zip archives.
 */
package com.tencent.bugly.symtabtool.android;

import com.tencent.bugly.symtabtool.proguard.A;
import com.tencent.bugly.symtabtool.proguard.H;
import com.tencent.bugly.symtabtool.proguard.I;
import com.tencent.bugly.symtabtool.proguard.K;
import com.tencent.bugly.symtabtool.proguard.N;
import com.tencent.bugly.symtabtool.proguard.b;
import com.tencent.bugly.symtabtool.proguard.c;
import com.tencent.bugly.symtabtool.proguard.d;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 符号表提取工具的参数解析与提取逻辑
 * 
 */
public class a
{
    /**
     * Instances come only from a(String[]), and every returned instance has inputPath and arch set.
     */
    private String inputPath = null; // 输入文件的路径
    /**
     * Only setArch writes this, always one of the four names armeabi, armeabi-v7a, mips or x86,
     * even when a number from 1 to 4 was given.
     */
    private String arch = null; // 指定的architecture，不能为空
    /**
     * Canonical form of the -o value; when null, a(a config) builds the zip name from inputDir,
     * arch and soName.
     */
    private String outputPath = null; // 指定的输出文件的路径，可以为空
    /**
     * Set together with soName and inputPath in setInput, as the input file's parent directory
     * followed by a separator.
     */
    private String inputDir = null; // 输入目录
    private String soName = null; // 去掉.so后缀的SO文件名称

    /**
     * 私有默认构造方法
     */
    private a()
    {
    }

    
    /**
     * 获取unsigned的leb128编码的数值
     * 
     * @param in
     * @return
     * @throws IOException
     */
    synchronized public static long a(c in) throws IOException
    {
        // Unsigned LEB128: each byte adds its low seven bits shifted 7 places further than the
        // previous byte's, and a set top bit means another byte follows. Bytes 0xE5 0x8E 0x26 give
        // 101 + (14 << 7) + (38 << 14) = 101 + 1792 + 622592 = 624485.
        long result = 0;
        long cur;
        byte b;
        long count = 0;
        do
        {
            b = in.e();
            // b is a signed byte, but the masks still see its raw bit pattern, so 0xE5 held as -27
            // yields 0x65 here and keeps bit 0x80.
            cur = b & 0x7F;
            result = result + (cur << count);
            count += 7;

        } while ((b & 0x80) != 0); // If the high bit is set, keep reading

        return result;
    }

    /**
     * 根据参数创建一个符号表提取对象
     * 
     * @param args
     * 
     * @return
     */
    public static a a(String[] args)
    {
        // Null comes back when argv is null or parseArgs leaves inputPath or arch unset; usage
        // text is printed only in the second case.
        a ex = new a();

        if (!ex.parseArgs(args))
        {
            return null;
        }
        return ex;
    }

    /**
     * 将带有准确偏移量和Section信息的符号列表和原始的符号列表合并，生成最终的符号列表
     */
    public static I a(Vector symbols, I ranges, String type)
    {
        // An empty symbol list returns the very ranges object passed in, with no ranges.b() call
        // made on it.
        if (symbols == null || ranges == null)
        {
            return null;
        }

        // 检查是否为空
        if (symbols.isEmpty())
        {
            return ranges;
        }

        // 处理相同地址、大小的符号，保留一个，如果是内联符号，则将名称加入
        Vector<b> filteredSymbols = new Vector<b>();
        // Each symbol is tested through a(...) only against the last symbol kept, so order
        // matters: a run right after a kept symbol can be dropped, but a match separated by
        // another kept symbol cannot. The first symbol is always kept.
        for (int i = 0; i < symbols.size(); i++)
        {
            b thisOne = (b) symbols.get(i);
            if (i > 0)
            {
                b previousOne = filteredSymbols.lastElement();
                if (previousOne.a(thisOne))
                {
                    // 空范围的符号，将名称交给下一个符号
                    if (thisOne.b() == thisOne.c() && i + 1 < symbols.size())
                    {
                        // nextOne is taken from the input vector, so it receives thisOne.a() even
                        // if it is dropped in turn.
                        b nextOne = (b) symbols.get(i + 1);

                        nextOne.a(thisOne.a());
                    }
                    // 特殊情况，已经有相同地址对的符号
                    continue;
                }
            }
            filteredSymbols.add(thisOne);
        }

        // 记录生成的range
        I newRanges = new I();

        // 新符号table的第一个range
        H newRange = ranges.b();

        // 加入不在section中的符号
        int idx = 0;
        // Every ranges.b() call takes a range off the caller's list. Leading symbols for which
        // d(...) holds against the first range are copied as they are, up to the first that fails.
        for (; idx < filteredSymbols.size(); idx++)
        {
            b symbol = filteredSymbols.get(idx);
            if (!symbol.d(newRange.b()))
            {
                break;
            }

            H infileredRange = new H();
            infileredRange.a(symbol.b());
            infileredRange.b(symbol.c());
            infileredRange.a(symbol.a());
            newRanges.a(infileredRange);
        }

        // 把符号放入section中，相同地址只保留一份
        b currentSymbol = idx < filteredSymbols.size() ? filteredSymbols.get(idx) : null;
        // lastRange is the range appended in the previous pass of the loop below; previousRange is
        // the last range either loop looked at, and the trailing-symbol loop compares against its
        // c().
        H lastRange = null;
        H previousRange = null;
        H nextRange = null;
        // Each pass either advances idx and keeps the same newRange, or appends newRange and moves
        // on to the next one. The break at the end of the symbols leaves newRange non-null, so the
        // next loop appends it and every remaining range, as it does when every symbol lies
        // before the first range and there is no current symbol.
        while (newRange != null && currentSymbol != null)
        {
            // 记录最后一个非空的range
            previousRange = newRange;

            if (currentSymbol.d(newRange.b()))
            {
                // A current symbol that passes d(...) against newRange.b() is left behind: the
                // next symbol is copied into a range of its own when it passes too, and otherwise
                // the loop reruns with it against the same newRange.
                idx++;
                if (idx >= filteredSymbols.size()) // 已经处理完所有的符号
                {
                    break;
                }
                currentSymbol = filteredSymbols.get(idx);

                // 检查内联地址类型
                if (type.equals("ELF"))
                {
                    // Only symbols reached through this advance get b(...) with their c() - 1,
                    // applied to the object the caller's vector also holds; the first current
                    // symbol and those left for the trailing loop get no such call.
                    currentSymbol.b(currentSymbol.c() - 1);
                }

                if (!currentSymbol.d(newRange.b()))
                {
                    continue;
                }

                H newOneRange = new H();
                newOneRange.a(currentSymbol.b());
                newOneRange.b(currentSymbol.c());
                newOneRange.a(currentSymbol.a());

                newRanges.a(newOneRange);
                continue;
            }
            // section中的地址在符号之前
            else if (currentSymbol.e(newRange.b()))
            {
                // Skipped until a range has been appended in this loop, and when lastRange.c() is
                // not below newRange.b(). The extra piece gets b(...) from newRange.b() and a(...)
                // from the larger of lastRange.c() and the symbol's b(), and is kept only when its
                // b() and c() differ.
                if (lastRange != null && lastRange.c() < newRange.b())
                {
                    H newOneRange = new H();
                    newOneRange.a(currentSymbol.b());
                    newOneRange.a(currentSymbol.a());
                    newOneRange.b(newRange.b());
                    if (lastRange.c() < currentSymbol.b())
                    {
                        newOneRange.a(currentSymbol.b());
                    }
                    else
                    {
                        newOneRange.a(lastRange.c());
                    }

                    if (newOneRange.b() != newOneRange.c())
                    {
                        newRanges.a(newOneRange);
                    }
                }

                // 往新的range里加入这个section范围
                nextRange = ranges.b();

                // If newRange.a() is false, newRange gets the symbol's a(), then b(...) with the
                // smaller of the symbol's c() and the next range's b(), or the symbol's c() when
                // no range is left: with c() 0x480 and a next b() of 0x400 it ends with 0x400.
                if (!newRange.a())
                {
                    newRange.a(currentSymbol.a());
                    newRange.b(currentSymbol.c());

                    if (nextRange != null && nextRange.b() < currentSymbol.c())
                    {
                        newRange.b(nextRange.b());
                    }
                }

            }
            // section的地址大于符号地址
            else if (currentSymbol.c(newRange.b()))
            {
                // 略过不在section中的range
                nextRange = ranges.b();
                // Same as the section branch above, except that newRange also gets the symbol's
                // b() and no extra piece is built before it.
                if (!newRange.a())
                {
                    newRange.a(currentSymbol.a());
                    newRange.a(currentSymbol.b());
                    newRange.b(currentSymbol.c());

                    if (nextRange != null && nextRange.b() < currentSymbol.c())
                    {
                        newRange.b(nextRange.b());
                    }
                }

            }

            newRanges.a(newRange);

            // lastRange keeps the range appended in this pass; newRange moves to the one fetched,
            // and the loop ends when none is left.
            lastRange = newRange;
            newRange = nextRange;
        }

        // 添加没有section信息的范围
        while (newRange != null)
        {
            // Appends the current range and each one ranges.b() returns after it, stopping at the
            // first null.
            newRanges.a(newRange);
            previousRange = newRange;
            nextRange = ranges.b();
            newRange = nextRange;
        }

        while (idx < filteredSymbols.size())
        {
            b symbol = filteredSymbols.get(idx);

            // Leftover symbols become ranges only when their b() is not below previousRange.c():
            // with c() at 0x2000, a symbol whose b() is 0x1F00 is skipped and one at 0x2000 is
            // added.
            if (symbol.b() >= previousRange.c())
            {
                H newOneRange = new H();
                newOneRange.a(symbol.b());
                newOneRange.b(symbol.c());
                newOneRange.a(symbol.a());

                newRanges.a(newOneRange);
            }

            idx++;
        }

        // 再次合并新的范围列表
        newRanges.c();

        return newRanges;
    }

    /**
     * 将文本文件打开为以UTF-8编码的BufferedReader
     * 
     * @param file
     *            输入的文件
     * 
     * @return 如果没有错误发生，则返回这个文件的BufferedReader，否则返回null
     */
    public static BufferedReader a(File file)
    {
        // Every Java platform supports UTF-8, so a null result in practice comes from
        // FileNotFoundException, such as a missing path or a directory; the caller closes the
        // reader, for example with a(BufferedReader).
        BufferedReader bReader = null;

        try
        {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "utf-8");
            bReader = new BufferedReader(reader);
        } catch (UnsupportedEncodingException e)
        {
            d.a(e);
        } catch (FileNotFoundException e)
        {
            d.a(e);
        }

        return bReader;
    }

    /**
     * 创建一个临时文件，这个文件，在虚拟机退出后会被删除
     * 
     * @param componentName
     *            模块的名称
     * @param ext
     *            文件的后缀名
     * 
     * @return 如果没有意外发生，返回创建的文件，否则返回空指针
     */
    public static File a(String componentName, String ext)
    {
        File retFile = null;

        // 创建一个临时文件，这个文件在Java虚拟机被关闭时自动删除
        try
        {
            // createTempFile needs a prefix of at least three characters, else it throws
            // IllegalArgumentException, which is not caught here; a null ext gives the suffix
            // .tmp.
            retFile = File.createTempFile(componentName, ext);
            retFile.deleteOnExit();
        } catch (IOException e)
        {
            d.a(e);
        }

        return retFile;
    }

    /**
     * 进行符号信息的提取工作
     * 
     * @param config
     *            符号提取的配置
     * 
     * @return 如果生成了符号文件，则返回文件名，否则返回空
     */
    public static String a(a config)
    {
        String outputFile = null;

        // A null config returns null with nothing written; later failures also return null, and
        // tabFile.b() runs only once the zip has been written.
        if (config != null)
        {
            d.a("Extracting symtab file...");

            // 解析文件为ELF文件结构
            A parser = A.a(config.inputPath);
            if (parser == null)
            {
                d.c("Failed to parse the file!");
                return outputFile;
            }

            // 创建一个新的配置对象
            N params = new N();
            params.e("ELF");
            params.a(parser.a());
            params.b(config.arch);
            params.d(parser.b());
            params.c(config.inputPath);
            params.a(config.soName);
            params.b(0L);
            params.a(parser.c());
            params.f("2.1.2");

            K tabFile = K.a(params);

            if (tabFile == null)
            {
                d.c("SymtabExtrator: Failed to create symtab file!");
                return outputFile;
            }

            // An -o path is used as given; otherwise, for input /data/lib/libfoo.so and arch
            // armeabi, the name is /data/lib/buglySymbol_armeabi_libfoo.zip. If zipFile is still
            // null, a(files, zipFile) returns false at once and null is returned.
            String zipFile = null;
            // 获取生成的符号表zip包名称
            if (config.outputPath != null)
            {
                zipFile = config.outputPath;
            }
            else if (config.inputPath != null)
            {
                if (config.arch != null && config.soName != null)
                {
                    zipFile = config.inputDir + "buglySymbol_" + config.arch + "_" + config.soName + ".zip";
                }
            }
            d.a("Begin to zip symtab file: " + zipFile);

            // 压缩符号文件
            String symtab = tabFile.a();
            File symtabFile = new File(symtab);
            // The zip holds one entry, named by the symbol file's bare name.
            Vector<File> files = new Vector<File>();
            files.add(symtabFile);

            if (!a(files, zipFile))
            {
                d.c("SymtabExtrator: Failed to create zip file!");
                return null;
            }
            d.a("Successfully zipped symtab file!");

            tabFile.b();

            outputFile = zipFile;
            d.a("Successfully extracted symtab file!");
        }

        return outputFile;
    }

    /**
     * 映射一段文件到内存
     * 
     * @param filename
     *            要操作的文件
     * @param offset
     *            这段文件的偏移量
     * @param length
     *            这段文件的长度
     * 
     * @return 如果文件没有发生错误，则返回映射后的内存，否则返回空
     */
    public static MappedByteBuffer a(String filename, long offset, long length)
    {
        MappedByteBuffer mappedFileBuffer = null;

        try
        {
            // Mode rw needs write access and creates the file when it does not exist; the buffer
            // stays valid after the file is closed, since a mapping does not depend on its channel
            // staying open.
            RandomAccessFile file = new RandomAccessFile(filename, "rw");
            FileChannel channel = file.getChannel();
            mappedFileBuffer = channel.map(FileChannel.MapMode.READ_WRITE, offset, length);
            file.close();
        } catch (IOException e)
        {
            d.a(e);

            mappedFileBuffer = null;
        }

        return mappedFileBuffer;
    }

    /**
     * 关闭一个BufferedReader
     * 
     * @param reader
     *            要关闭的Reader
     * 
     * @return 如果这个Reader被顺利关闭，则返回True，否则返回False
     */
    public static boolean a(BufferedReader reader)
    {
        // A null reader gives false without any error, just as a failed close does.
        boolean retValue = false;

        try
        {
            if (reader != null)
            {
                reader.close();

                retValue = true;
            }
        } catch (IOException e)
        {
            d.a(e);
        }

        return retValue;
    }

    /**
     * 关闭BufferedWriter
     * 
     * @param writer
     *            要关闭的writer
     * 
     * @return 如果writer被顺利关闭，则返回True；否则返回False
     */
    public static boolean a(BufferedWriter writer)
    {
        // False for a null writer or when flush or close throws an IOException.
        boolean retValue = false;

        try
        {
            if (writer != null)
            {
                // 刷新内部的输出流
                writer.flush();

                writer.close();

                retValue = true;
            }
        } catch (IOException e)
        {
            d.a(e);
        }

        return retValue;
    }

    /**
     * 获取输入的SO文件的去掉.so后缀名字
     * 
     * @param fileAbsPath
     *            SO文件的绝对路径
     * 
     * @return 不带后缀的So文件名称
     */
    synchronized private String getSoName(String fileAbsPath)
    {
        String retStr = null;

        File soFile = new File(fileAbsPath);

        String fileName = soFile.getName();

        // Only a trailing ".so" is removed: libfoo.so gives libfoo, libfoo.so.1 stays as it is.
        retStr = fileName.replaceAll("\\.so$", "");

        return retStr;
    }

    /**
     * 解析输入的参数
     * 
     * @param argv
     *            输入的参数
     * 
     * @return True为输入的参数正确，否则为False
     */
    synchronized private boolean parseArgs(String[] argv)
    {
        // The index moves one token at a time, so an option's value is also checked as an option
        // name, and unknown tokens are passed over. A later -i or -a with a valid value replaces
        // an earlier one.
        boolean ret = false;

        if (argv != null)
        {
            for (int i = 0; i < argv.length; i++)
            {
                if (argv[i].equals("-i"))
                {
                    if (i + 1 >= argv.length)
                    {
                        d.c("The arguments are not enough!");
                        break;
                    }

                    // Setter results are ignored. Success depends only on whether inputPath and arch
                    // end up non-null.
                    setInput(argv[i + 1]);
                }
                else if (argv[i].equals("-a"))
                {
                    if (i + 1 >= argv.length)
                    {
                        d.c("The arguments are not enough!");
                        break;
                    }

                    setArch(argv[i + 1]);
                }
                else if (argv[i].equals("-o"))
                {
                    if (i + 1 >= argv.length)
                    {
                        d.c("The arguments are not enough!");
                        break;
                    }

                    setOutput(argv[i + 1]);
                }
                else if (argv[i].equals("-appid"))
                {
                    // -appid, -appkey, -version and -bid only check that a token follows and do
                    // nothing with it.
                    if (i + 1 >= argv.length)
                    {
                        d.c("The arguments are not enough!");
                        break;
                    }

                }
	            else if (argv[i].equals("-appkey"))
	            {
		            if (i + 1 >= argv.length)
		            {
			            d.c("The arguments are not enough!");
			            break;
		            }

	            }
                else if (argv[i].equals("-version"))
                {
                    if (i + 1 >= argv.length)
                    {
                        d.c("The arguments are not enough!");
                        break;
                    }

                }
                else if (argv[i].equals("-bid"))
                {
                    if (i + 1 >= argv.length)
                    {
                        d.c("The arguments are not enough!");
                        break;
                    }

                }
            }

            // 必须指定输入文件的路径和Arch
            if (inputPath != null && arch != null)
            {
                ret = true;
            }
            else
            {
                if (inputPath == null)
                {
                    d.c("The file to input should be specified!");
                }
                if (arch == null)
                {
                    d.c("The arch should be specified!");
                }
            }

        }

        // Usage is printed only for a non-null argv that failed; a null argv returns false
        // silently.
        if (argv != null && !ret)
        {
            System.out.println("\nBugly符号表工具安卓版 -- Bugly Symtab Tool for Android\n" + "-----------------------------------------------------\n"
                    + "通过本工具可以提取出SO文件中的符号信息，用于Bugly(bugly.qq.com)还原Native堆栈!\n"
                    + "The tool help to get symbols from ELF SO File , Bugly(bugly.qq.com) use this symbols to retrace native stack!\n");

            System.out.println("用法 -- Usage\n" + "Java -jar buglySymbolAndroid.jar -i <input> -a <arch> [-o <output>]\n");

            System.out.println("参数说明 -- Introduction for arguments" + "\n<input>   指定带调试信息的SO文件路径 -- ELF SO file path which contain debug info\n"
                    + "\n<arch>    SO的CPU指令架构 -- THE CPU ARCHI which the input SO file was build for\n"
                    + "          \"1\" or \"armeabi\"\n" + "          \"2\" or \"armeabi-v7a\"\n" + "          \"3\" or \"mips\"\n"
                    + "          \"4\" or \"x86\"\n" + "\n<output>  输出的符号表zip文件的路径，必须是zip文件。-- The output symbol.zip file path , it need to be named *.zip\n");
        }
        return ret;

    }

    /**
     * 设置要输出的SO符号的CPU指令架构
     * 
     * @param argValue
     *            CPU指令架构的字符串表示
     * 
     * @return 如果选择的CPU架构合法，则返回True，否则返回False
     */
    synchronized private boolean setArch(String argValue)
    {
        // Accepts the name or its number 1 to 4 and stores the name. On rejection arch keeps any
        // earlier value.
        boolean ret = false;

        if (argValue == null)
        {
            d.c("The arch should be specified!");
            return ret;
        }
        else if (argValue.equals("armeabi") || argValue.equals("1"))
        {
            arch = "armeabi";
        }
        else if (argValue.equals("armeabi-v7a") || argValue.equals("2"))
        {
            arch = "armeabi-v7a";
        }
        else if (argValue.equals("mips") || argValue.equals("3"))
        {
            arch = "mips";
        }
        else if (argValue.equals("x86") || argValue.equals("4"))
        {
            arch = "x86";
        }
        else
        {
            d.c("The arch specified is not correct, please check!");
            return ret;
        }

        ret = true;

        return ret;
    }

    /**
     * 设置输入的SO文件的路径
     * 
     * @param argValue
     *            SO文件的路径
     * 
     * @return True为配置成功，否则为False
     */
    synchronized private boolean setInput(String argValue)
    {
        boolean ret = false;

        if (argValue == null)
        {
            d.c("The file to input should be specified!");
        }
        else
        {
            File file = new File(argValue);

            // isFile is false for a missing path or a directory, and then inputPath, soName and
            // inputDir keep any earlier values.
            if (file.isFile())
            {
                try
                {
                    // The canonical path is absolute, so inputDir is a full directory even for a
                    // relative argument such as libfoo.so.
                    inputPath = file.getCanonicalPath();

                    if (inputPath != null)
                    {
                        soName = getSoName(inputPath);
                    }
                    File soFile = new File(inputPath);
                    // inputDir ends with a separator so that a(a config) can append the zip name
                    // directly.
                    inputDir = soFile.getParent() + File.separator; // 获取输入的SO文件的目录

                    ret = true;
                } catch (IOException ex)
                {
                    d.c("Failed to parse file's path name!");
                }
            }
            else
            {
                d.c("The input specified is not a file, please check!");
            }
        }

        return ret;
    }

    /**
     * 设置输出的文件名称
     * 
     * @param argValue
     *            符号文件的zip包的绝对路径
     * 
     * @return 是否配置成功
     */
    synchronized private boolean setOutput(String argValue)
    {
        boolean ret = false;

        if (argValue != null)
        {
            // A name without .zip is only reported through d.b and is still kept as outputPath.
            if (!argValue.endsWith(".zip"))
            {
                d.b("The output specified hasn't suffix of zip!");
            }

            try
            {
                File file = new File(argValue);

                // Relative paths resolve against the working directory.
                outputPath = file.getCanonicalPath();

                ret = true;
            } catch (IOException e)
            {
                d.c("Failed to parse the zip name!");
            }
        }

        return ret;
    }

    /**
     * 关闭一组Reader
     * 
     * @param readers
     *            Reader的数组
     * 
     * @return 是否正确关闭
     */
    public static boolean a(Vector readers)
    {
        // Every element has to be a BufferedReader or the loop throws ClassCastException; null
        // elements are passed over by a(reader), and true is returned even when a close fails.
        for (BufferedReader reader : (Vector<BufferedReader>) readers)
        {
            a(reader);
        }

        return true;
    }

    /**
     * 将多个文件打包成一个zip包
     * 
     * @param files
     *            需要打包的文件
     * @param zipFile
     *            生成的目标文件
     * 
     * @return 是否生成zip包
     */
    public static boolean a(Vector files, String zipFile)
    {
        boolean retValue = false;

        if (zipFile == null)
        {
            return retValue;
        }

        // Each file becomes one entry named by its bare name; a repeated name makes putNextEntry
        // throw ZipException, which is caught as an IOException and gives false. An existing file
        // at zipFile is overwritten.
        final int BUFF_SIZE = 2048;
        byte data[] = new byte[BUFF_SIZE];

        try
        {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
            for (int i = 0; i < files.size(); i++)
            {
                File entryFile = (File) files.elementAt(i);
                ZipEntry entry = new ZipEntry(entryFile.getName());
                entry.setSize(entryFile.length());
                entry.setTime(entryFile.lastModified());
                zip.putNextEntry(entry);

                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(entryFile));
                int count = 0;
                // Copies in chunks of up to 2048 bytes until read returns -1 at end of file.
                while ((count = bis.read(data, 0, BUFF_SIZE)) != -1)
                {
                    zip.write(data, 0, count);
                }
                bis.close();
            }
            zip.close();

            retValue = true;
        } catch (IOException e)
        {
            d.a(e);
        }

        return retValue;
    }

    /**
     *  获取signed的leb128编码的数值
     *  
     * @param in
     * @return
     * @throws IOException
     */
    synchronized public static long b(c in) throws IOException
    {
      // Signed LEB128: built like the unsigned form, then if bit 6 of the last byte is set, 2 to
      // the power of the bits read is subtracted to extend the sign.
      long result = 0;
      long cur;
      byte b;
      long count = 0;
      boolean signBit = false;

      do
      {
        b = in.e();
        cur = b & 0x7F;
        result = result + (cur << count);
        count += 7;
        // Overwritten on each byte, so only the last byte's bit decides. Byte 0x7F gives 127 - 128
        // = -1; bytes 0x80 0x7F give (127 << 7) - (1 << 14) = 16256 - 16384 = -128.
        signBit = ((b & 0x40) != 0);

      } while ((b & 0x80) != 0); // If the high bit is set, keep reading

      // 如果符号位为0，则直接返回
      if (signBit == false)
      {
        return result;
      }
      else
      {
        // 根据符号位扩展为负数
        result = result + (-(1L << count));
      }

      return result;
    }
    
    /**
     * 将文件打开为BufferedWriter对象
     * 
     * @param file
     * 
     * @return
     */
    public static BufferedWriter b(File file)
    {
      // Creates the file or empties an existing one; null comes back when it cannot be opened for
      // writing. Close it with a(BufferedWriter) so buffered text is flushed.
      BufferedWriter bWriter = null;

      try
      {
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
        bWriter = new BufferedWriter(writer);
      } catch (UnsupportedEncodingException e)
      {
        d.a(e);
      } catch (FileNotFoundException e)
      {
        d.a(e);
      }

      return bWriter;
    }
}
