/*
 * Lazily created singleton that holds no state and offers no operations beyond returning its own
 * instance.
 */
package com.galdelio.sszq.common.data;

public class GenericDao {
    private static GenericDao instance;
    public static GenericDao getInstance(){
        if(instance==null){
            synchronized (GenericDao.class){
                if(instance==null){
                    instance = new GenericDao();
                }
            }
        }
        return instance;
    }

    private GenericDao(){
        super();
    }
}
