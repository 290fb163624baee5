package net.dramerio.util;

import java.util.Iterator;

/**
 * Wraps an iterator and applies transform lazily, one element per next(). remove() acts on the
 * wrapped iterator, so it removes the original element.
 */
public abstract class TransformIterator implements Iterator
{
    private Iterator original;
    
    protected Object originalItem;
    
    protected Object transformedItem;

    /**
     * Constructor
     * @param original Iterator to transform
     */
    public TransformIterator(Iterator original)
    {
        this.original = original;
    }
    
    
    @Override
    public boolean hasNext()
    {
        return this.original.hasNext();
    }

    @Override
    public Object next()
    {
        // Both the original and the transformed item stay available to subclasses after next().
        this.originalItem = this.original.next();
        this.transformedItem = transform(this.originalItem);
        
        return this.transformedItem;
    }
    
    
    /**
     * Method to transform element provided by originial Iterator to the returning one
     * Subclasses must implement this method
     * @param item Item to transform from original iterator
     * @return Idem (given param) transformed object
     */
    public abstract Object transform(Object item);
    
    
    @Override
    public void remove()
    {
        this.original.remove();
    }
    
}
