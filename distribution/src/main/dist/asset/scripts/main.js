/*
 * Page functions called by the web UI (StepsPanel, DashboardPage, BuildPage, DefaultSourceDiffPanel,
 * TextInput, MultiChoiceEditor, TreeTable, LiveLogPanel, SourceViewPage). Popup, dialog, drag/drop and sortable glue
 * lives in the classpath script com/welremex/quickbuild/web/behavior/behaviors.js.
 */

/* The "LOADING..." box SourceViewPage writes goes once the page has loaded. */
$(window).on("load", function() {
	$("#loadingWarning").hide();
});

/* Inserts newNode right after refNode in refNode's parent. */
function insertAfter(newNode, refNode) {
	if (refNode == null || refNode.parentNode == null)
		return;
	if (refNode.nextSibling)
		refNode.parentNode.insertBefore(newNode, refNode.nextSibling);
	else
		refNode.parentNode.appendChild(newNode);
}

/* Lets the available steps list and the workflow of the steps setting fill the window height. */
function adjustStepsSize() {
	var windowHeight = $(window).height();
	$(".steps-setting").find(".available-steps>.body, .workflow").each(function() {
		var $this = $(this);
		if (!$this.is(":visible"))
			return;
		var height = windowHeight - $this.offset().top - 20;
		if (height < 200)
			height = 200;
		$this.css({"max-height": height + "px", "overflow-y": "auto"});
	});
}

/*
 * Marks the gadgets and columns of the dashboard: first and last gadget of each column, and columns
 * without gadgets (kept high enough to drop a gadget into).
 */
function decorateDashboard() {
	$(".layout-column").each(function() {
		var $column = $(this);
		var $gadgets = $column.children(".gadget");
		$gadgets.removeClass("first last");
		$gadgets.first().addClass("first");
		$gadgets.last().addClass("last");
		if ($gadgets.length == 0)
			$column.addClass("empty");
		else
			$column.removeClass("empty");
	});
}

/* Turns the description text area of the build description dialog into a rich text editor. */
function setupBuildDescriptionEditor() {
	$(".build-description-editor textarea").each(function() {
		var textarea = this;
		if (window.CKEDITOR) {
			if (!textarea.id)
				textarea.id = "build-description-" + new Date().getTime();
			if (CKEDITOR.instances[textarea.id])
				CKEDITOR.instances[textarea.id].destroy(true);
			var editor = CKEDITOR.replace(textarea.id, {height: 200, versionCheck: false});
			$(textarea.form).bind("submit", function() {
				editor.updateElement();
			});
			$(textarea.form).find(":submit").bind("mousedown click", function() {
				editor.updateElement();
			});
		} else if (window.autosize) {
			autosize(textarea);
		}
	});
}

/* Wires the previous/next change links of a source diff panel to the changed blocks. */
function onSourceDiffReady(panelId) {
	var $panel = $("#" + panelId);
	var current = -1;
	function go(delta) {
		var $blocks = $panel.find("tr.change-section.first");
		if ($blocks.length == 0)
			return;
		current += delta;
		if (current < 0)
			current = 0;
		if (current >= $blocks.length)
			current = $blocks.length - 1;
		var $block = $blocks.eq(current);
		var $wrapper = $block.closest(".source-table-wrapper");
		$panel.find("tr.current-change").removeClass("current-change");
		$block.addClass("current-change");
		if ($wrapper.length != 0 && $wrapper[0].scrollHeight > $wrapper.innerHeight())
			$wrapper.scrollTop($wrapper.scrollTop() + $block.position().top - 40);
		else
			$("html, body").scrollTop($block.offset().top - 40);
	}
	$panel.find(".prev-change").unbind("click.diff").bind("click.diff", function() {
		go(-1);
		return false;
	});
	$panel.find(".next-change").unbind("click.diff").bind("click.diff", function() {
		go(1);
		return false;
	});
}

/*
 * Shows a script input with groovy highlighting. The editor writes back to the input and fires its
 * change event, so the input's ajax behaviors still run.
 */
function onScriptEditorDomReady(inputId) {
	var input = document.getElementById(inputId);
	if (input == null || !window.CodeMirror || input.tagName.toLowerCase() != "textarea" || $(input).data("codeMirror"))
		return;
	var editor = CodeMirror.fromTextArea(input, {
		mode: "groovy",
		lineNumbers: false,
		matchBrackets: true,
		lineWrapping: true,
		theme: "eclipse",
		viewportMargin: Infinity
	});
	$(input).data("codeMirror", editor);
	var changed = false;
	editor.on("change", function() {
		editor.save();
		changed = true;
	});
	editor.on("blur", function() {
		if (changed) {
			changed = false;
			$(input).trigger("change");
			if (input.onchange)
				input.onchange();
		}
	});
	if ($(input).hasClass("inherit"))
		$(editor.getWrapperElement()).addClass("inherit");
}

/* Lets both lists of a palette take only the width their options need. */
function shrinkColumn(paletteId) {
	$("#" + paletteId).find("select").css({"width": "auto", "min-width": "150px", "max-width": "400px"});
}

/*
 * Polls the live log of a build (or of one step of it) and appends the new entries to #logContent
 * until the server says the build or step is finished.
 */
function updateLog(buildId, stepPath, fromIndexes, showStep) {
	var $content = $("#logContent");
	if ($content.length == 0)
		return;
	var request = {buildId: buildId, stepPath: stepPath, fromIndexes: fromIndexes || {}, showStep: showStep};
	$.ajax({
		url: "/log_request/live",
		type: "POST",
		contentType: "application/json",
		dataType: "json",
		data: JSON.stringify(request),
		success: function(result) {
			var $window = $(window);
			var atBottom = $window.scrollTop() + $window.height() >= $(document).height() - 20;
			if (result.truncated == "true")
				$content.empty().append("<div class='log-truncated'>... (earlier entries are not shown)</div>");
			if (result.logContent)
				$content.append(result.logContent);
			if (atBottom)
				$window.scrollTop($(document).height());
			if (result.finished != "true") {
				setTimeout(function() {
					updateLog(buildId, stepPath, result.fromIndexes, showStep);
				}, 2000);
			}
		},
		error: function() {
			setTimeout(function() {
				updateLog(buildId, stepPath, request.fromIndexes, showStep);
			}, 10000);
		}
	});
}
