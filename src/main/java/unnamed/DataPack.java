/*
 * Reads a packed resource file from the classpath into memory and serves its entries by name, as
 * raw bytes or as decoded images. open first checks a static table keyed by path. Otherwise it
 * builds a pack, whose constructor runs load, and returns null unless all three arrays were
 * filled. The file holds a big-endian short entry count, then a modified-UTF-8 name and an int
 * size for each entry, then every entry's bytes back to back in header order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 资源打包类
 */
public final class DataPack {

	// 名字列表
    private String[] names = null;
    // 大小列表
    private int[] sizes = null;
    // 资源列表
    private byte[][]  data  = null;
    
    //--------------------------------------------------------------------------
    // table 缓冲
    
    private static Hashtable cache = new Hashtable();
    
    //--------------------------------------------------------------------------
    // 静态方法

    /**
     * 加载一个打包文件 
     */
    public static DataPack open(String src) {
    	
        if (src == null) {
            return null;
        }
        
        // 先在缓存中查找
        DataPack pack = (DataPack) cache.get(src);
        if (pack != null) {
        	return pack;
        }
        
        // 加载一个新的打包文件
        pack = new DataPack(src);
        // A missing resource, a count of zero or less, or a read error before the data array is
        // allocated leaves at least one of these fields null, so the pack is dropped.
        if ( //
        pack.names == null || //
        pack.sizes == null || //
        pack.data == null) {
            return null;
        }
        
        // 返回新的文件
        return pack;
        
    }
    
    //--------------------------------------------------------------------------
    // 内部方法
    
    private DataPack(String src) {
    	load(src);
    }
    
    /**
     * 加载资源包
     */
    private void load(String src) {
    	
        if (src == null) {
            return;
        }
        
        // 打开资源流
        InputStream  is = null;
        DataInputStream dis = null;
        try {
        	
        	// 尝试打开资源流
        	is = getClass().getResourceAsStream(src);
        	if (is == null) {
        		return;
        	}
        	
            // 得到文件数量
            short fileNum;
            // Example: a count of 2 with headers ("a.png", 10) and ("b.png", 5) is followed by
            // exactly 15 data bytes, the first 10 belonging to a.png.
            if ((fileNum = (dis = new DataInputStream( is )). readShort()) <= 0) {
                return;
            }
            
            // 准备空间
            
            names = new String[fileNum];
            sizes = new int[fileNum];
            
            // 读取描述信息
            for (int i = 0; i < fileNum; i++) {
            	
            	// 文件名
                names[i] = dis.readUTF();
                // 文件大小
                sizes[i] = dis.readInt(); 
                
            }
            
            // 读取资源信息
            data = new byte[fileNum][];
            for (int i = 0; i < fileNum; i++) {
                data[i] = new byte[sizes[i]];
                // readFully blocks until the whole entry is read and throws EOFException if the
                // stream ends first. The catch below only prints it, so that entry stays partly
                // filled and later ones stay null.
                dis.readFully(data[i]);
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally { 
        	// Both the raw stream and its wrapper are closed, whether loading succeeded or not.
        	GameUtil.closeQuietly(is);
        	GameUtil.closeQuietly(dis);
        }
        
    }

    /**
     * 获取一个字节流
     * @param name 资源名称
     * @return 如果名称非法或者资源未找到,返回null 
     */
    public final byte[] getBytes(String name) {
    	
        if (names == null || data == null || name == null || sizes == null) {
            return null;
        }
        
        // A linear search by exact name: with duplicate names the first entry wins. The array
        // returned is the one held by the pack.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return data[i];
            }
        }
        
        return null;
        
    }

    /**
     * 获取一张图片
     */
    public final Image getImage(String src) {
    	
        if (src == null) {
            return null;
        }
        
        // Only one leading slash is removed, so "/a.png" looks up the entry named "a.png".
        if (src.startsWith("/")) {
            src = src.substring(1);
        }
        
        byte[] resource;
        if ((resource = getBytes(src)) == null){
            return null;
        }
        
        return Image.createImage(resource, 0, resource.length);
        
    }

}
