/*
 * Mutable holder for a single boolean flag, initially false.
 */
package v28x;

class Result{
	boolean result = false;
	public Result(){
	}
	
	public void setResult(boolean result){
		this.result = result;
	}
	
	public boolean getResult(){
		return result;
	}
}
