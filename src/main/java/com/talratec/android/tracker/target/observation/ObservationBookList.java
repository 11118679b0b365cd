package com.talratec.android.tracker.target.observation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Books are kept unique by book id.
 */
public final class ObservationBookList {

    private List<ObservationBook> books;

    public ObservationBookList(){
        // Copy-on-write list, so the loops below can run over a snapshot while other code changes
        // the list.
        books = new CopyOnWriteArrayList<>();
    }

    /**
     * A book whose id is already listed is merged into the stored one and false is returned; true
     * only when newly added.
     */
    public final boolean add(ObservationBook obs){
        if(books==null)books = new ArrayList<>();
        ObservationBook o = findById(obs.getBookId());
        boolean add = false;
        if(!books.contains(obs)&&o==null){
            books.add(obs);
            add=true;
        }else if(o!=null){
            o.copyFrom(obs);
        }
        return add;
    }


    // filter 1 returns all books, 3 only navigation targets, anything else the non-navigation books
    public final List<ObservationBook> getBooks(int filter){
        List<ObservationBook> list = new ArrayList<>();
        if(filter==1){
            // Returns the live list itself, not a copy, so callers' changes affect it.
            return books;
        }else{
            for(ObservationBook o : books){
                if(filter==3){
                    if(o.isNavTarget())list.add(o);
                }else if(!o.isNavTarget()) list.add(o);
            }
        }
        return list;
    }

    /**
     * Returns the first book with this id, or null if none.
     */
    public final ObservationBook findById(int id){
        ObservationBook o;
        for(int i=0;i<books.size();++i){
            o = books.get(i);
            if(o.getBookId()==id){
                return o;
            }
        }
        return null;
    }


    public final ObservationBook getBook(int id){
        return findById(id);
    }

    /**
     * Removes only the first match; the list should hold no more than one book per id.
     */
    public final void removeById(int id){
        ObservationBook o;
        for(int i=0;i<books.size();++i){
            o = books.get(i);
            if(o.getBookId()==id){
                books.remove(o);
                return;
            }
        }
    }
}
