package com.welmevio.util;

/**
 * Triple object that can be used as composite; its members may be null
 */
public class Triple<A, B, C> {

	
	protected A first;
	protected B second;
	protected C third;
	
	     
	public Triple(A first, B second, C third){
		
		this.first = first;
		this.second = second;
		this.third = third;
				
	}
	
	
	/**
	 * Return the item
	 * @return
	 */
	public A getA(){return first;}


	/**
	 * Return the item
	 * @return
	 */
	public B getB(){return second;}

	/**
	 * Return the item
	 * @return
	 */
	public C getC(){return third;}

	
	
	
	public String toString(){
	
		// Null members print as "null".
		return this.first + "_" + this.second + "_" + this.third;
		
	}

	public int hashCode(){
		
		int h1 = this.first!=null?this.first.hashCode():0;
		int h2 = this.second!=null?this.second.hashCode():0;
		int h3 = this.third!=null?this.third.hashCode():0;
		
		// Shifts spread the members' hashes and nulls count as 0. Hashes 1, 1, 1 give 1 + 2048 +
		// 4194304 = 4196353.
		return h1 + (h2 << 11) + (h3 << 22); 
		
	}

	@SuppressWarnings("unchecked")
	public boolean equals(Object other){
		
		if(!(other instanceof Triple))
			return false;
		
		Triple<A,B,C> t = (Triple<A,B,C>)other;
		
		// Both triples must have their null members in the same places; the non-null members are
		// then compared, so ("a",null,null) does not equal ("a","b","c").
		if ((this.first == null) != (t.first == null) || (this.second == null) != (t.second == null) || (this.third == null) != (t.third == null))
			return false;
		if (this.first == null && this.second == null && this.third == null) {
			return t.first == null && t.second == null && t.third == null;
		} else if (this.first == null && this.second == null) {
			return this.third.equals(t.third);
		} else if (this.second == null && this.third == null) {
			return this.first.equals(t.first);
		} else if (this.first == null && this.third == null) {
			return this.second.equals(t.second);
		} else if (this.first == null) {
			return this.second.equals(t.second) && this.third.equals(t.third);
		} else if (this.second == null) {
			return this.first.equals(t.first) && this.third.equals(t.third);
		} else if (this.third == null) {
			return this.first.equals(t.first) && this.second.equals(t.second);
		} else {
			return this.first.equals(t.first) && this.second.equals(t.second) && this.third.equals(t.third);	
		}
		
	}
	
}
