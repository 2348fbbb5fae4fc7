/*
 * Ability.read takes a type byte from a DataInputStream, builds the matching subclass, fills the
 * shared id, label, description and price, then lets that subclass's readExtra consume the rest of
 * the record. Static helpers map element, status and result codes to display strings and colours.
 * overcomes and beats give two fixed relations among the element codes 1, 2, 4, 8 and 16.
 * Subclasses implement apply to act from one Monster on another.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public abstract class Ability {
	public short id = -1;
	public byte kind = -1;
	public String label = "";
	protected String description = "";
	public int price = 0;
	
	public Ability(byte kind) {
		this.kind = kind;
	}
	
	public String getDescription() {
        return this.description;
    }
	
	/**
	 * Any code outside the six listed bit values, including combinations of them, gets the default
	 * string.
	 */
	public static final String elementName(byte couldBeEarth) {
		switch(couldBeEarth) {
			case 16:
				return "\u571f";
			case 8:
				return "\u706b";
			case 4:
				return "\u6c34";
			case 2:
				return "\u6728";
			case 1:
				return "\u91d1";
			case 32:
				return "\u795e";
			default:
				return "\u65e0\u5c5e\u6027";
		}
	}
	
	/**
	 * Unlisted codes come back as their decimal text, so 3 gives "3"; 127 has its own entry.
	 */
	public static final String statusName(int st) {
		switch(st) {
			case 0:
				return "\u65e0";
			case 1:
				return "\u51cf\u653b";
			case 2:
				return "\u707c\u4f24";
			case 4:
				return "\u51cf\u9632";
			case 8:
				return "\u51b0\u51bb";
			case 16:
				return "\u635fMP";
			case 32:
				return "\u6df7\u4e71";
			case 64:
				return "\u590d\u6d3b";
			case 127:
				return "\u89e3\u9664\u6240\u6709\u5f02\u5e38\u72b6\u6001";
			case 128:
				return "\u52a0\u653b";
			case 256:
				return "\u52a0\u9632";
			case 512:
				return "\u52a0\u901f";
			default:
				return new StringBuffer().append("").append(st).toString();
		}
	}
	
	/**
	 * Returns null for any code but -12, -14 and -16.
	 */
	public static final String resultName(int res) {
		switch(res) {
			case -14:
				return "\u6355\u83b7\u6210\u529f";
			case -12:
				return "\u6062\u590d";
			case -16:
				return "\u6355\u83b7\u5931\u8d25";
			default:
				return null;
		}
	}
	
	public boolean isActive() {
		return false;
	}
	
	/**
	 * This is a directional cycle 4, 8, 1, 2, 16 and back to 4, so overcomes(4, 8) is true but
	 * overcomes(8, 4) is false.
	 */
	public static boolean overcomes(byte elem, byte target) {
		if(elem == 4 && target == 8) {
			return true;
		}
		if(elem == 8 && target == 1) {
			return true;
		}
		if(elem == 1 && target == 2) {
			return true;
		}
		if(elem == 2 && target == 16) {
			return true;
		}
		if(elem == 16 && target == 4) {
			return true;
		}
		return false;
	}

	/**
	 * A separate cycle, 4, 2, 8, 16, 1 and back to 4; code 32 never matches on either side.
	 */
	public static boolean beats(byte elem, byte target) {
		if(elem == 4 && target == 2) {
			return true;
		}
		if(elem == 8 && target == 16) {
			return true;
		}
		if(elem == 1 && target == 4) {
			return true;
		}
		if(elem == 2 && target == 8) {
			return true;
		}
		if(elem == 16 && target == 1) {
			return true;
		}
		return false;
	}
	
	public static int elementColor(int ht) {
	        int myAttribute = ht;
	        switch(myAttribute) {
	            case 1:
	                return 16315392;
	            case 2:
	                return 45108;
	            case 4:
	                return 4177135;
	            case 8:
	            	return 14614564;
	            case 16:
	                return 12160328;
	            default:
	                return 16777215;
	        }
	}
	
	protected abstract void readExtra(DataInputStream in) throws IOException;

    /**
     * The read order is the record layout: type byte, short id, UTF label, UTF description, short
     * price, then subclass data. An unknown type returns null after consuming only the type byte.
     */
    public static Ability read(DataInputStream src) throws IOException {
        byte type = src.readByte();
        Object obj = null;
        switch (type) {
            case 1:
                obj = new StatEffect();
                break;
            case 2:
                obj = new EvadeEffect();
                break;
            case 3:
                obj = new Skill();
                break;
            case 4:
                obj = new NullSkill((byte)4);
                break;
            case 5:
                obj = new NullSkill((byte)5);
                break;
            case 6:
                obj = new GearBonus();
                break;
            default:
                return null;
        }
        DataInputStream in = src;
        Ability result = (Ability)obj;
        result.id = in.readShort();
        result.label = in.readUTF();
        result.description = in.readUTF();
        result.price = in.readShort();
        result.readExtra(src);

        return result;
    }
	
	public abstract int apply(Monster src, Monster dst, Random rng);
}
