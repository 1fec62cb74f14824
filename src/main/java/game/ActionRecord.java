/*
 * Holds one action's numbers and its animation file name. setAttribute fills the fields from name
 * and value text and hands any name it does not know to Item. save and load write and read the
 * fields as a binary record that follows Item's own data. The two must keep the same field order,
 * because the record carries no names or lengths apart from the string.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 *	动作数据
 */

public final class ActionRecord extends Item{
	/**动作id*/
	public int actionId;
	/**需求等级*/
	public int userLv;
	/**消耗魔法*/
	public int loseMagic;
	/**伤害固定值*/
	public int hurtFinal;
	/**冷却时间*/
	public int coolTime;
	public int hurtRate;
	
	/**技能展示类型*/
	public int showType;
	/**技能类型*/
	public int limitType;
	/**卡通id*/
	public int cartoonId;
	/**
	 * Starts at -1, and the "fzdz" attribute is parsed with -1 as the second argument, so this
	 * field keeps -1 as its default where the others use 0.
	 */
	public int linkId = -1;
	/**动作文件*/
	public String animFile;
	/**帧率*/
	public int speed;
	/**重量*/
	public int weight;
	/**添充帧数*/
	public int fillFrameNum;
	/**添充颜色*/
	public int fillColor;
	/**按键类型*/
	public int keyType;
	/**全部帧数*/
	public int allFrameNum;
	/**关健帧*/
	public int keyFrame;
	/**
	 * setAttribute never sets this field and save and load never write or read it, so it exists
	 * only in memory.
	 */
	public long timeStamp;
	
	/**
	 * Numbers go through UiUtil.parseIntOr with 0 as the second argument. "weight" has no branch
	 * here, so it reaches Item like any other unknown name.
	 */
	public final void setAttribute(String name, String value){
		if("userLv".equals(name)){
			this.userLv = UiUtil.parseIntOr(value, 0);
		}else if("showType".equals(name)){
			this.showType = UiUtil.parseIntOr(value, 0);
		}else if("limitType".equals(name)){
			this.limitType = UiUtil.parseIntOr(value, 0);
		}else if("afile".equals(name)){
			this.animFile = value;
		}else if("loseMagic".equals(name)){
			this.loseMagic = UiUtil.parseIntOr(value, 0);
		}else if("coolTime".equals(name)){
			this.coolTime = UiUtil.parseIntOr(value, 0);
		}else if("hurtRate".equals(name)){
			this.hurtRate = UiUtil.parseIntOr(value, 0);
		}else if("hurtFinal".equals(name)){
			this.hurtFinal = UiUtil.parseIntOr(value, 0);
		}else if("actionId".equals(name)){
			this.actionId = UiUtil.parseIntOr(value, 0);
		}else if("speed".equals(name)){
			this.speed = UiUtil.parseIntOr(value, 0);
		}else if("cartoonId".equals(name)){
			this.cartoonId = UiUtil.parseIntOr(value, 0);
		}else if("fillFrameNum".equals(name)){
			this.fillFrameNum = UiUtil.parseIntOr(value, 0);
		}else if("fillColor".equals(name)){
			this.fillColor = UiUtil.parseIntOr(value, 0);
		}else if("keyType".equals(name)){
			this.keyType = UiUtil.parseIntOr(value, 0);
		}else if("allFrameNum".equals(name)){
			this.allFrameNum = UiUtil.parseIntOr(value, 0);
		}else if("keyFrame".equals(name)){
			this.keyFrame = UiUtil.parseIntOr(value, 0);
		}else if("fzdz".equals(name)){
			this.linkId = UiUtil.parseIntOr(value, -1);
		} else{
			super.setAttribute(name, value);
		}
	}
	/**
	 * Exceptions are printed and not rethrown, so a failed write can leave a partial record
	 * behind.
	 */
	public final void save(DataOutputStream out){
		try{
			super.save(out);
			out.writeInt(this.userLv);
			out.writeInt(this.loseMagic);
			out.writeInt(this.hurtRate);
			out.writeInt(this.hurtFinal);
			out.writeInt(this.coolTime);
			out.writeInt(this.cartoonId);
			out.writeInt(this.showType);
			out.writeInt(this.limitType);
			// writeUTF cannot write null, so a null name is replaced by an empty string in the
			// field itself before it is written.
			if(this.animFile == null)
				this.animFile = "";
			out.writeUTF(this.animFile);
			out.writeInt(this.actionId);
			out.writeInt(this.speed);
			out.writeInt(this.weight);
			out.writeInt(this.fillFrameNum);
			out.writeInt(this.fillColor);
			out.writeInt(this.keyType);
			out.writeInt(this.linkId);
			out.writeInt(this.allFrameNum);
			out.writeInt(this.keyFrame);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reads in exactly save's order. If the stream ends early, the exception is printed and the
	 * fields read so far keep their new values.
	 */
	public final void load(DataInputStream in){
		try{
			super.load(in);
			this.userLv = in.readInt();
			this.loseMagic = in.readInt();
			this.hurtRate = in.readInt();
			this.hurtFinal = in.readInt();
			this.coolTime = in.readInt();
			this.cartoonId = in.readInt();
			this.showType = in.readInt();
			this.limitType = in.readInt();
			this.animFile = in.readUTF();
			this.actionId = in.readInt();
			this.speed = in.readInt();
			this.weight = in.readInt();
			this.fillFrameNum = in.readInt();
			this.fillColor = in.readInt();
			this.keyType = in.readInt();
			this.linkId = in.readInt();
			this.allFrameNum = in.readInt();
			this.keyFrame = in.readInt();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
