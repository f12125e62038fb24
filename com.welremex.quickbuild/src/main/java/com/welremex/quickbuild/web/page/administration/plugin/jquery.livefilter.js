/*
 * liveFilter: $(container).liveFilter(inputSelector, rowSelector) shows only the rows (matched by
 * rowSelector inside the container) whose text contains what is typed in the input, ignoring case.
 * Rows with header cells stay visible.
 */
(function($) {
	$.fn.liveFilter = function(inputSelector, rowSelector) {
		var containers = this;
		$(inputSelector).bind("keyup change", function() {
			var text = $.trim($(this).val()).toLowerCase();
			containers.find(rowSelector).each(function() {
				var row = $(this);
				if (row.find("th").length != 0 || text == "" || row.text().toLowerCase().indexOf(text) != -1)
					row.show();
				else
					row.hide();
			});
		});
		return this;
	};
})(jQuery);
