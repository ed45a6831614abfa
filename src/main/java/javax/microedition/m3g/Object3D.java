package javax.microedition.m3g;

import java.util.Hashtable;

/**
 * This is the abstract base class of all M3G objects.
 */
public abstract class Object3D {
	/**
	 * p is the native handle, where 0 means none; cid is the class id derived from p.
	 */
	int p,cid;
	Object userObject;
	Object3D[]tmpRefs;
	/**
	 * Each table is created on first use.
	 */
	Hashtable localRefs,localUserObject,userParameters;

	abstract void closeI();
	
	private static native void NTVref(int p);
	static void ref(int p){
		NTVref(p);
	}

	private static native void NTVunref(int p);
	static void unref(int p){
		NTVunref(p);
	}
	
	Object3D(){}
	/**
	 * A zero handle leaves p and cid at 0, and equals then treats the object as equal to nothing.
	 */
	Object3D(int p){
		if(p==0) return;
		this.p=p;
		cid=Util3D.getClassId(p);
	}
	
	@SuppressWarnings({"deprecation","unchecked"})
	void addLocalRef(Object3D r){
		// Null is ignored so callers can pass optional references such as a null Appearance.
		if(r==null) return;
		if(localRefs==null)localRefs=new Hashtable();
		// Keyed by native handle, so a second object with the same handle replaces the first.
		if(localRefs!=null)	localRefs.put(new Integer(r.p),r);
	}
	
	@SuppressWarnings("deprecation")
	void removeLocalRef(int p){
		// Handle 0 means no object, so there is nothing to remove.
		if(p==0) return;
		if(localRefs==null) return;
		localRefs.remove(new Integer(p));
	}
	
	@SuppressWarnings("deprecation")
	Object3D getLocalRef(int p){
		if(p==0) return null;
		if(localRefs==null)localRefs=new Hashtable();
		Integer key=new Integer(p);
		Object o=localRefs.get(key);
		if(o==null){
			// Only non-null results are cached, so a failed lookup is retried on the next call.
			o=Util3D.getObj(p,true);
			if(o!=null) addLocalRef((Object3D)o);
		}
		return (Object3D)o;
	}
	
	/**
	 * This member indicates whether some other object is "equal to" this one.
	 * Two Object3D instances are equal if both refer to the same underlying native object.
	 * @param o The reference object with which to compare.
	 * @return true if o refers to the same underlying native object; false otherwise.
	 */
	public boolean equals( Object o ){
		// Non-Object3D arguments use identity equality.
		if(o==null||!(o instanceof Object3D)) return super.equals(o);
		// An object without a native handle is never equal to anything, not even itself.
		if(p==0) return false;
		return p==((Object3D)o).p;
	}
	
	private native int NTVclone();
	/**
	 * This member creates a duplicate copy of the object.
	 * The user object of this object, if any, is set on the copy as well.
	 * @return The new copy of the object, or null on failure. 
	 */
	public final Object3D duplicate(){
		int p=NTVclone();
		if(p==0) return null;
		// The copy gets a new wrapper of the same class id; it shares this object's user object
		// rather than copying it.
		Object3D obj=Util3D.makeObj(p, cid);
		if(obj!=null){
			Object uo=getUserObject();
			if(uo!=null) obj.setUserObject(uo);
		}
		return obj;
	}
	
	/**
	 * This member associates an optional application-defined object with the this object.
	 * If the argument is set to null, any previous association is removed.
	 * @param userObject
	 * The object to be associated or null.
	 */
	@SuppressWarnings({"deprecation","unchecked"})
	public void setUserObject(Object userObject){
		if(localUserObject==null)localUserObject=new Hashtable();
		if(localUserObject!=null){
			// The key is this object's handle; null removes the entry.
			if(userObject==null) localUserObject.remove(new Integer(p));
			else localUserObject.put(new Integer(p),userObject);
		}
	}
	
	private native int NTVgetUserParameterCount();
	
	private native int NTVgetUserParameterSizes(int[] ids);
	
	private native int NTVgetUserParameterValue(int id,byte[] data);
	
	/**
	 * This member returns the user object set for this object; if none was set, a Hashtable
	 * mapping user parameter IDs to their byte values, or null if there are no user parameters.
	 */
	@SuppressWarnings({"deprecation","unchecked"})
	public Object getUserObject(){
		if(localUserObject==null)localUserObject=new Hashtable();
		Object o=localUserObject.get(new Integer(p));
		// An explicitly set user object takes precedence over native user parameters.
		if(o!=null) return o;
		if(userParameters==null)userParameters=new Hashtable();
		int userParameterCount=NTVgetUserParameterCount();
		// No user parameters gives null, and nothing is cached, so the natives are queried again
		// on the next call.
		if(userParameterCount<=0) return null;
		int[]userParameterSize=new int[userParameterCount];
		NTVgetUserParameterSizes(userParameterSize);
		for(int i=0;i<userParameterCount;i++){
			// Negative sizes are skipped; the key comes back from the native call rather than the
			// index.
			if(userParameterSize[i]>=0){
				byte[]userParameterValue=new byte[userParameterSize[i]];
				int userParameterKey=NTVgetUserParameterValue(i,userParameterValue);
				userParameters.put(new Integer(userParameterKey),userParameterValue);
			}
		}
		// The parameter table is cached as the user object, so later calls return it without
		// native queries.
		localUserObject.put(new Integer(p),userParameters);
		return userParameters;
	}
	private native int NTVgetReferences(int[]array);
	/**
	 * This member returns the objects directly referenced by this object.
	 * @param references The array to be populated with object references, or null to get the number of references without actually receiving the references.
	 * @return The number of references.
	 */
	public int getReferences(Object3D[]references){
		if(references==null) return NTVgetReferences(null);
		// The capacity check uses the count; for example, 3 references need an array of at least
		// length 3.
		int num=getReferences(null);
		if(references.length<num) Util3D.throwEx(Util3D.TTYPE_Argument,"references.length < getReferences(null)");
		int[]ps=new int[num];
		for(int i=0;i<num;i++){
			Object3D o=references[i];
			// Existing array entries are passed in as handles; the native call overwrites them.
			if(o!=null)ps[i]=o.p;
		}
		NTVgetReferences(ps);
		// Each returned handle is resolved through the cache; a 0 handle becomes null.
		for(int i=0;i<num;i++) references[i]=getLocalRef(ps[i]);
		return num;
	}
	private native void NTVsetUserID(int i);
	/**
	 * This member assigns a user-defined ID for this object.
	 * @param userID
	 * The new user ID of this object. 
	 */
	public void setUserID(int userID){ NTVsetUserID(userID); }
	private native int NTVgetUserID();
	/**
	 * This member returns this object's user ID.
	 * @return The user ID. 
	 */
	public int getUserID(){ return NTVgetUserID(); }
	private native int NTVfind(int userID);
	/**
	 * This member returns the object whose user ID matches the given userID, or null if no match is found.
	 * @param userID
	 * The user ID of the desired object.
	 * @return 	The object whose user ID matches that of the request, or null if no match is found.
	 */
	public Object3D find(int userID){
		int p=NTVfind(userID);
		if(p==0) return null;
		return getLocalRef(p);
	}
	private native void NTVaddAnimationTrack(AnimationTrack track);
	/**
	 * This member binds an animation track to this object.
	 * @param animationTrack
	 * The animation track to add to the object. 
	 */
	public void addAnimationTrack(AnimationTrack animationTrack){
		if(animationTrack==null) Util3D.throwEx(Util3D.TTYPE_Null,null);
		// Any native failure is reported as an illegal-argument error, and the track is not
		// cached.
		try{ NTVaddAnimationTrack(animationTrack); }
		catch(Exception e){ Util3D.throwEx(Util3D.TTYPE_Argument,"in Object3D.addAniTra()"); }
		// Cached only after the native add succeeds.
		addLocalRef(animationTrack);
	}
	private native int NTVgetAnimationTrack(int index);
	/**
	 * This member returns the animation track bound to this object at a given index.
	 * @param index Animation track index.
	 * @return The AnimationTrack bound to this object at the index.
	 */
	public AnimationTrack getAnimationTrack(int index){
		// Valid range is [0, count).
		if(index<0||index>=getAnimationTrackCount()) Util3D.throwEx(Util3D.TTYPE_Index,"Illegal index value");
		int p=NTVgetAnimationTrack(index);
		if(p==0) return null;
		return (AnimationTrack)getLocalRef(p);
	}
	private native void NTVremoveAnimationTrack(AnimationTrack track);
	/**
	 * This member removes a given animation track from this object.
	 * @param animationTrack
	 * The animation track to remove from the object. 
	 */
	public void removeAnimationTrack(AnimationTrack animationTrack){
		if(animationTrack==null) Util3D.throwEx(Util3D.TTYPE_Null,null);
		NTVremoveAnimationTrack(animationTrack);
		// The cache entry is removed even if the track was never bound.
		removeLocalRef(animationTrack.p);
	}
	private native int NTVgetAnimationTrackCount();
	/**
	 * This member returns the total number of AnimationTracks bound to this object.
	 * @return The total number of AnimationTracks bound to this object. 
	 */
	public int getAnimationTrackCount(){ return NTVgetAnimationTrackCount(); }
	private native int NTVanimate(int time);
	/**
	 * This member updates the animated properties of this object and its referenced objects
	 * to the given time.
	 * @param time The world time to animate to.
	 * @return The value returned by the native animation update.
	 */
	public final int animate(int time){
		int r=0;
		// r stays 0 only if the call throws; throwEx is expected to throw.
		try{ r=NTVanimate(time); }
		catch(Exception e){ Util3D.throwEx(Util3D.TTYPE_State,"in Object3D.animate()"); }
		return r;
	}
}
