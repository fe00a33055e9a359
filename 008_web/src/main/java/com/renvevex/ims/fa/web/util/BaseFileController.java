/*
 * Adds attachment endpoints under any first path segment. POST to /{path}/upLoadAtt,
 * /{path}/downLoadAtt or /{path}/deleteAtt binds the JSON body to Params and hands it straight to
 * AttHelper. Every check, default and storage choice happens there.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public class BaseFileController extends BaseController {
	// 附件操作辅助
	@Autowired 
	protected AttHelper attHelper;

	@ResponseBody
	@RequestMapping(value="/{path}/upLoadAtt", method=RequestMethod.POST)
	public DataRow uploadAtt(@RequestBody final Params params,@PathVariable String path) {
		// The returned row is the backend's upload result, serialised as the response body.
		return attHelper.upLoad(params);
	}

	@ResponseBody
	@RequestMapping(value="/{path}/downLoadAtt", method=RequestMethod.POST)
	public void downLoadAtt(@RequestBody final Params params,@PathVariable String path, final HttpServletResponse response) {
		// Returns nothing because AttHelper or the backend writes the file bytes and headers
		// directly to the response.
		attHelper.downLoad(params,response);
	}

	@ResponseBody
	@RequestMapping(value="/{path}/deleteAtt", method=RequestMethod.POST)
	public DataRow deleteAtt(@RequestBody final Params params, @PathVariable String path) {
		return attHelper.delete(params);
	}
}
