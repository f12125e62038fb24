/* $(el).truncate(maxLength): cuts the text of the elements to maxLength characters, full text as title. */
(function($) {
	$.fn.truncate = function(maxLength) {
		return this.each(function() {
			var $this = $(this);
			var text = $this.text();
			if (text.length > maxLength) {
				$this.attr("title", text);
				$this.text(text.substring(0, Math.max(0, maxLength - 3)) + "...");
			}
		});
	};
})(jQuery);
