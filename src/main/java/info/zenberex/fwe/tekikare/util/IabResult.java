/*
 * Pairs a billing response code with a message. Any code other than 0, including -1003, is a
 * failure.
 */
package info.zenberex.fwe.tekikare.util;

// 課金処理の結果（応答コード 0 が成功）
public class IabResult {
	int response;
	String message;

	public IabResult( int response, String message ){
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess(){
		return response == 0;
	}

	public boolean isFailure(){
		return !isSuccess();
	}
}
