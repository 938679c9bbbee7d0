package com.fenlavan.tiniconvertor;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * UserNativeMethodTable
 *
 * The NativeMethodTable keeps data about user defined native methods in
 * a java module.  It collects the names of these methods and is able to
 * generate a user module to connect them in the convertor.
 *
 **/
public class UserNativeMethodTable
{
    // This is a map of java class file methods to the proper index in the
    // method table.
    private   Hashtable methodNumbers;

    private int nextMethodNumber;

    public UserNativeMethodTable( )
        {
            methodNumbers= new Hashtable();
        }

    public void addNativeMethod(String fullmethodname)
        {
            DebugState.out.println("Trying to add user method: "+fullmethodname);
            // A repeated name keeps its first index.
            if (methodNumbers.get(fullmethodname)==null) {
                DebugState.out.println("Adding user method: "+fullmethodname);
                methodNumbers.put(fullmethodname, new Integer(nextMethodNumber));
                nextMethodNumber++;
            }
        }

    public boolean isNativeMethod(String fullmethodname)
        {
            if (methodNumbers.get(fullmethodname)!=null) {
                return true;
            } else {
                return false;
            }
        }

    public int methodIndex(String fullmethodname)
        {
            Integer index= (Integer)methodNumbers.get(fullmethodname);
            if (index!=null) {
                return index.intValue();
            } else {
                return -1;
            }
        }

    /**
     * Layout: a one-byte name count, then one 16-bit little-endian offset per name, then the
     * length-prefixed names in index order.
     */
    public byte[] toByteArray()
        {
            String[] names=new String[methodNumbers.size()];
            int[] offsets= new int[methodNumbers.size()];

            // An empty table yields no bytes at all, not a zero count.
            if (names.length==0) {
                return new byte[0];
            }

            // Indices were handed out densely from 0, so every slot of names gets filled.
            for (Enumeration enumeration=methodNumbers.keys(); enumeration.hasMoreElements();) {
                String onemethodname= (String)enumeration.nextElement();
                int number= ((Integer)methodNumbers.get(onemethodname)).intValue();

                // Every registered name must contain '(', else substring throws; the signature is
                // dropped.
                onemethodname= "Native_"+onemethodname.substring(0, onemethodname.indexOf('('));

                names[number]=onemethodname;
            }

            int currentoffset=0;
            for (int i=0;i < names.length;i++) {
                // Each offset counts from just past its own entry, so the entries after it are
                // added. With "Native_a" and "Native_bc", the offsets are 2 and 10.
                offsets[i]=currentoffset+(names.length-(i+1))*2;

                // Each name entry takes the name's length plus two bytes
                //   for its 16-bit length prefix.
                currentoffset+= names[i].length()+2;
            }

            for (int i=0;i < offsets.length;i++) {
                DebugState.out.println(names[i]+":"+i+":"+offsets[i]);
            }

            ByteArrayOutputStream baos= new ByteArrayOutputStream();

            baos.write(names.length);

            // Write offsets only.
            for (int i=0;i < offsets.length;i++) {
                baos.write(offsets[i]);
                baos.write(offsets[i]>>>8);
            }

            for (int i=0;i < names.length;i++) {
                byte[] tempstr= names[i].getBytes();
                baos.write(tempstr.length);
                baos.write(tempstr.length>>>8);

                baos.write(tempstr, 0, tempstr.length);
            }

            return baos.toByteArray();
        }
}
