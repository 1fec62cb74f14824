/*
 * Holds a task's name, memo, type, script and a string attribute map, and feeds game events to the
 * task's script. setField and getField route known keys to fields and all other keys to
 * attributes. Setting a script builds a GameScript and runs it immediately. handle turns events of
 * type 4096 and 32768, the same two flags the constructor sets, into queued "onDie" or
 * "onGetObject" calls, with kill counting for type 1 tasks. save writes every field and attribute
 * under one store key, and load reads them back in the same order.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// 任务实体类
public final class Task extends Entity {
	// 属性:
	public String name = "";
	public String memoId = "";
	public String memo = "";
	
	public int taskType = -1;
	
	public Hashtable attributes = new Hashtable();
    
    // 可以执行脚本
    public String  script;
	public GameScript engine;
	
	public Task() {
		setFlag(4096);
		setFlag(32768);
		attributes.put("1000", "2222");
	}

	/**
	 * When key is "script", a null or empty value clears the engine; otherwise the script is
	 * loaded and executed at once. If loading throws, the previous engine stays and the error is
	 * only printed.
	 */
	public final void setField(String key,String value){
	    if (key.equals("script")) {
			script = value;
			if(script==null || script.equals("")){
				engine = null;
			}else{
				try {
					engine = GameScript.loadScript(value);
					if (engine != null) {
			    		engine.execute();
			    	}
				} catch (GameException e) {
					e.printStackTrace();
				}
			}
		} else if (key.equals("taskName")) {
			name = value;
		} else if (key.equals("taskMemo")) {
			memo = value;
		}else if(key.equals("taskType")){
			// A value that is not a number stores -1.
			taskType = UiUtil.parseIntOr(value,-1);
		}else{
		    attributes.put(key,value);
		}
	}
	
	/**
	 * Keys not handled here fall back to attributes, and a missing key yields an empty string
	 * rather than null.
	 */
	public final String getField(String key) {
		String value;
		if (key.equals("taskName")) {
			return name;
		}
		else if(key.equals("taskMemoId")){
			return memoId;
		}
		else if(key.equals("taskType")){
			return taskType+"";
		}
		value = (String)attributes.get(key);
		if(value==null){ value = "";}
		return value;
	}
	
	public final void handle(Params params) {
		// Without an engine every event is ignored, including kill counting.
		if (engine == null) {
			return;
		}
		
		if(params.type == 4096){
			// 杀死几个精灵任务类型=1
			if(taskType ==1){
				// Counts are kept as strings in attributes, and a missing count reads as 0.
				int oldKillNum = UiUtil.parseIntOr(getField("killEnemy"), 0); //当前已经杀死的精灵数
				int allEnemy = UiUtil.parseIntOr(getField("allEnemy"), 0); //共有精灵数
				int mapid = UiUtil.parseIntOr(getField("mapid"), 0); // 只对特定地图的精灵生效
				Vector args = new Vector();
				int obj = UiUtil.parseIntOr(params.getParam("src"), -1);
				int type = UiUtil.parseIntOr(params.getParam("type"), -1);
				int newMapId = UiUtil.parseIntOr(params.getParam("mapid"), -1);
				// Only type 5 sources on the task's map count. For example, with allEnemy 3 and
				// killEnemy "2", the count becomes "3", which matches, so onDie is queued with
				// src, x and y. Because the test is equality, later kills do not fire it again.
				if(newMapId == mapid && type==5){
					int newKillNum = oldKillNum+1; // 杀精灵数加1
					setField("killEnemy", newKillNum+"");
					if(newKillNum==allEnemy){
						args.addElement(new Integer(obj));
						args.addElement(new Integer(UiUtil.parseIntOr(params.getParam("x"), 0)));
						args.addElement(new Integer(UiUtil.parseIntOr(params.getParam("y"), 0)));
						try {
							engine.addTask("onDie", args);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}else if (taskType ==2||taskType==5||taskType==6){
				Vector args = new Vector();
				int obj = UiUtil.parseIntOr(params.getParam("src"), -1);
				// A missing or non-positive src drops the event.
				if(obj<=0){return; }
				args.addElement(new Integer(obj));
				args.addElement(new Integer(UiUtil.parseIntOr(params.getParam("x"), 0)));
				args.addElement(new Integer(UiUtil.parseIntOr(params.getParam("y"), 0)));
				try {
					engine.addTask("onDie", args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(params.type == 32768){
			// 把获得的物品交给脚本
			Vector args = new Vector();
			args.addElement(params.getParam("obj"));
			// Unlike the onDie calls, an exception from this addTask is not caught here.
			engine.addTask("onGetObject", args);
		}
		
	}
	
	public final void save() throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		
		// Nulls become empty strings first, because DataOutputStream.writeUTF throws on null.
		if(name==null){name = "";}
		stream.writeUTF(name);
		
		if(memoId==null){memoId="";}
		stream.writeUTF(memoId);
		
		if(memo==null){memo="";}
		stream.writeUTF(memo);
		
		stream.writeInt(taskType);
		if(script==null){script = "";}
		stream.writeUTF(script);
		
		// 属性
		Enumeration keys = attributes.keys();
		Vector kv = new Vector();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			String value = (String)attributes.get(key);
			// Attributes are flattened to key=value strings, which load splits on '='.
			kv.addElement(key+"="+value);
		}
		stream.writeInt(kv.size());
		for(int i=0;i<kv.size();i++){
			stream.writeUTF((String)kv.elementAt(i));
		}
		stream.flush();
		
		// 写入存储
		boolean updated = SaveStore.updateRecord(ConfigTables.taskTabKey,byteStream.toByteArray());
		if(updated != true){
			SaveStore.saveRecord(ConfigTables.taskTabKey,byteStream.toByteArray());
		}
		stream.close();
		byteStream.close();
	}
	
	public final void load(){
		try{
			byte[] buf = SaveStore.loadRecord(ConfigTables.taskTabKey);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(buf);
			DataInputStream stream = new DataInputStream(byteStream);

			// This read order must mirror save: three strings, the type, the script, then the
			// count and the pairs.
			name = stream.readUTF();
			memoId = stream.readUTF();
			memo = stream.readUTF();
			taskType = stream.readInt();
			
			script = stream.readUTF();
			// Loading a script executes it again, just as setField does.
			if(script==null || script.equals("")){
				engine = null;
			}else{
				try {
					engine = GameScript.loadScript(script);
					if (engine != null) {
			    		engine.execute();
			    	}
				} catch (GameException e) {
					e.printStackTrace();
				}
			}
			
			int num = stream.readInt();
			for(int i=0;i<num;i++){
				String kv = stream.readUTF();
				String[] parts = RichText.splitString(kv,'=');
				// A saved "z" attribute is always restored as "1", whatever value was stored.
				if(parts.length==2 && "z".equals(parts[0])){
					parts[1] = "1";
				}
				// Loaded pairs are added to the existing map, so keys that were not saved, such as
				// the constructor's seed, are kept.
				attributes.put(parts[0],parts[1]);
			}
			
			stream.close();byteStream.close();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
