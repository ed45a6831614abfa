/*
 * Wraps a native appearance that holds a layer plus references to a fog, a polygon mode, a
 * compositing mode, a material and one texture per unit. Each component setter reads the old
 * native handle, drops its local reference, sets the new component natively, then records the Java
 * object and adds a local reference to it. Getters map the native handle back to that wrapper
 * through getLocalRef and return null for handle 0.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    private native int makeI();
    native void closeI();
    private native void finalize_2();

    /* package private */ Appearance(int p){ 
        super(p);
    }

    
    /**
     * Constructor.
     */
    public Appearance()
    {
	int m = makeI();
	Util3D.addObj(Util3D.CTYPE_Appearance,m,this);

    }

    private native void NTVsetLayer(int layer);
    public void setLayer(int layer)
    {
	// Both ends are inclusive: -63 and 63 pass, while 64 is rejected.
	if ( layer < -63 || layer > 63 ) 
	    Util3D.throwEx(Util3D.TTYPE_Index, "layer is not in [-63, 63]");
	NTVsetLayer(layer);
    }

    private native int NTVgetLayer();
    public int getLayer()
    {
	return NTVgetLayer();
    }

    /**
     * Java-side reference to the fog last set, kept alongside the local reference.
     */
    Fog refF;
    
    private native void NTVsetFog(Fog fog);
    public void setFog(Fog fog)
    {
	// The old handle must be read before NTVsetFog replaces it, or its local reference could not
	// be released.
	int p = NTVgetFog();
	removeLocalRef(p);
	NTVsetFog(fog);
	refF = fog;
	addLocalRef(fog);
    }

    private native int NTVgetFog();
    public Fog getFog()
    {
	int p = NTVgetFog();
	if(p==0) return null;
	return (Fog) getLocalRef(p);
    }

    
    PolygonMode refP;
    
    private native void NTVsetPolygonMode(PolygonMode polygonMode);
    public void setPolygonMode(PolygonMode polygonMode)
    {
	int p = NTVgetPolygonMode();
	removeLocalRef(p);
	NTVsetPolygonMode(polygonMode);
	refP = polygonMode;
	addLocalRef(polygonMode);
    }

    private native int NTVgetPolygonMode();
    public PolygonMode getPolygonMode()
    {
	int p = NTVgetPolygonMode();
	if(p==0) return null;
	return (PolygonMode) getLocalRef(p);
    }

    CompositingMode refC;

    private native void NTVsetCompositingMode(CompositingMode compositingMode);
    public void setCompositingMode(CompositingMode compositingMode)
    {
	int p = NTVgetCompositingMode();
	removeLocalRef(p);
	NTVsetCompositingMode(compositingMode);
	refC = compositingMode;
	addLocalRef(compositingMode);
    }

    private native int NTVgetCompositingMode();
    public CompositingMode getCompositingMode()
    {
	int p = NTVgetCompositingMode();
	if(p==0) return null;
	return (CompositingMode) getLocalRef(p);
    }

    /**
     * Allocated lazily on the first setTexture call and sized to the number of texture units.
     */
    Texture2D refT[];

    private native void NTVsetTexture(int index, Texture2D texture);
    public void setTexture( int index, Texture2D texture)
    {
	if(index<0||index>=Graphics3D.AUXnumTextureUnits())
	    Util3D.throwEx(Util3D.TTYPE_Index,  "Illegal index value");

	int p = NTVgetTexture(index);
	//check if any other texure[X] points to the same texture
	int p1=0, maxNum=Graphics3D.AUXnumTextureUnits(), i=0;
	// The old handle's reference is released only if no other unit holds the same handle. With two
	// units both holding handle X, replacing unit 0 breaks at i=1, so i never reaches maxNum and X
	// keeps its reference.
	for(i=0; i<maxNum; i++)
	    if(i!=index){
		p1 = NTVgetTexture(i);
		if(p1==p) break;
	    }
	if(i==maxNum) removeLocalRef(p);
	
	NTVsetTexture(index, texture); //this line must be below removeLocalRef(p);

	if(refT==null) refT = new Texture2D[ Graphics3D.AUXnumTextureUnits()  ];
	refT[index] = texture;
	addLocalRef(texture);
    }

    private native int NTVgetTexture(int index);
    public Texture2D getTexture(int index)
    {
	if(index<0 || index>=Graphics3D.AUXnumTextureUnits())
	    Util3D.throwEx(Util3D.TTYPE_Index, "Illegal index value");
	int p = NTVgetTexture(index);
	if(p==0) return null;
	return (Texture2D) getLocalRef(p);
    }

    
    Material refM;
    private native void NTVsetMaterial(Material material);
    public void setMaterial( Material material)
    {
	int p = NTVgetMaterial();
	removeLocalRef(p);
	NTVsetMaterial(material);
	refM = material;
	addLocalRef(material);
    }

    private native int NTVgetMaterial();
    public Material getMaterial() 
    {
	int p = NTVgetMaterial();
	if(p==0) return null;
	else return (Material) getLocalRef(p);
    }

}
