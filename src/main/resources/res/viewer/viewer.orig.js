// Mostra tutte le pagine del PDF; viewer.js e' scritto da questo file con il percorso del PDF
pdfjsLib.GlobalWorkerOptions.workerSrc = 'pdf.worker.js';
window.onload = function () {
	pdfjsLib.getDocument('INSERIRE_QUI_IL_NOME_FILE_PDF').promise.then(function (pdf) {
		var pagine = document.getElementById('pagine');
		var mostra = function (numero) {
			if (numero > pdf.numPages) {
				return;
			}
			pdf.getPage(numero).then(function (pagina) {
				var viewport = pagina.getViewport({ scale: 1.3 });
				var canvas = document.createElement('canvas');
				canvas.width = viewport.width;
				canvas.height = viewport.height;
				canvas.style.display = 'block';
				canvas.style.margin = '5px auto';
				pagine.appendChild(canvas);
				pagina.render({ canvasContext: canvas.getContext('2d'), viewport: viewport }).promise.then(function () {
					mostra(numero + 1);
				});
			});
		};
		mostra(1);
	});
};
